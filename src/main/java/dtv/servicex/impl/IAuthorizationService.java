package dtv.servicex.impl;

import java.net.URI;
import java.security.PrivilegedActionException;

/**
 * Supplies the value of the authorization header for a request.
 */
public interface IAuthorizationService {

  /**
   * Gets the authorization header for a request.
   * @param argRequestURI the request URI
   * @return the header value
   * @throws PrivilegedActionException when the header cannot be obtained
   */
  String getAuthorizationHeader(URI argRequestURI) throws PrivilegedActionException;

  /**
   * Gets the authorization header for a request, using the named key.
   * @param argRequestURI the request URI
   * @param argKeyName the key name
   * @return the header value
   * @throws PrivilegedActionException when the header cannot be obtained
   */
  String getAuthorizationHeader(URI argRequestURI, String argKeyName) throws PrivilegedActionException;
}
