package dtv.servicex.impl;

import dtv.servicex.impl.config.req.ServiceConfig;

import java.io.IOException;
import java.security.PrivilegedActionException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

/**
 * Puts the header that the authorization service gives for the request URI into each request.
 */
public class AuthorizationFilter implements ClientRequestFilter {

  private final IAuthorizationService _authorizationService;
  private final String _keyName;

  /**
   * Constructor.
   * @param argAuthorizationService the authorization service
   * @param argKeyName the key name (the service's "AuthTokenName"), or null for the default key
   */
  public AuthorizationFilter(IAuthorizationService argAuthorizationService, String argKeyName) {
    _authorizationService = argAuthorizationService;
    _keyName = argKeyName;
  }

  /** {@inheritDoc} */
  @Override
  public void filter(ClientRequestContext argContext) throws IOException {
    try {
      String header = (_keyName == null)
          ? _authorizationService.getAuthorizationHeader(argContext.getUri())
          : _authorizationService.getAuthorizationHeader(argContext.getUri(), _keyName);
      argContext.getHeaders().putSingle(ServiceConfig.AUTHORIZATION_HEADER, header);
    } catch (PrivilegedActionException ex) {
      throw new IOException(ex.getException());
    }
  }
}
