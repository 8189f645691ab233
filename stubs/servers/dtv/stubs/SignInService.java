/*
 * Stand-in for the sign-in (authorization) service that hands out the OAuth2 authorization
 * header a REST call carries: the header is a bearer token signed for the request URI with the
 * named key.
 */
package dtv.stubs;

import dtv.servicex.impl.IAuthorizationService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues <code>Bearer KEY.SIGNATURE</code>, the signature being HMAC-SHA256 under this service's
 * secret of the key name and the request URI, so each URI and key gets its own token.
 */
public class SignInService implements IAuthorizationService {

  /** The key name used when the caller names none. */
  public static final String DEFAULT_KEY_NAME = "default";

  private final byte[] _secret;

  /**
   * Constructor.
   * @param argSecret the secret the tokens are signed with
   */
  public SignInService(String argSecret) {
    _secret = argSecret.getBytes(StandardCharsets.UTF_8);
  }

  /** {@inheritDoc} */
  @Override
  public String getAuthorizationHeader(URI argRequestURI) throws PrivilegedActionException {
    return getAuthorizationHeader(argRequestURI, DEFAULT_KEY_NAME);
  }

  /** {@inheritDoc} */
  @Override
  public String getAuthorizationHeader(URI argRequestURI, String argKeyName)
      throws PrivilegedActionException {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(_secret, "HmacSHA256"));
      byte[] signature = mac.doFinal((argKeyName + " " + argRequestURI.toASCIIString())
          .getBytes(StandardCharsets.UTF_8));
      return "Bearer " + argKeyName + "." + Base64.getUrlEncoder().withoutPadding()
          .encodeToString(signature);
    } catch (GeneralSecurityException ex) {
      throw new PrivilegedActionException(ex);
    }
  }
}
