/*
 * Implements the authorization service by rejecting every header request: both overloads throw the
 * unchecked UnsupportedOperationException, not the declared PrivilegedActionException.
 */
package dtv.servicex.impl.auth;

import dtv.servicex.impl.IAuthorizationService;

import java.net.URI;
import java.security.PrivilegedActionException;

public class AuthorizationServiceNOImpl implements IAuthorizationService {
    @Override
    public String getAuthorizationHeader(URI argRequestURI) throws PrivilegedActionException {
        throw new UnsupportedOperationException("No implementation for this authentication exists. :idcs must be added to the config path");
    }

    /**
     * The key name changes nothing; this overload fails the same way.
     */
    @Override
    public String getAuthorizationHeader(URI argRequestURI, String argKeyName) throws PrivilegedActionException {
        throw new UnsupportedOperationException("No implementation for this authentication exists. :idcs must be added to the config path");
    }


}
