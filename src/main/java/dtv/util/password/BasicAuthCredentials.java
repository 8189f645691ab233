package dtv.util.password;

import dtv.util.crypto.EncString;
import dtv.util.crypto.SecretKeyCipherStoreException;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * HTTP basic authentication helpers.
 */
public final class BasicAuthCredentials {

  private BasicAuthCredentials() {}

  /**
   * Builds the value of an Authorization header for basic authentication.
   *
   * @param argUserName the user name
   * @param argPassword the password
   * @param argCharset the character set of the user name and password bytes
   * @return "Basic " followed by the Base64 of "user:password"
   * @throws SecretKeyCipherStoreException when the password cannot be decrypted
   */
  public static String encodeBasicCredentialsHeader(String argUserName, EncString argPassword, Charset argCharset)
      throws SecretKeyCipherStoreException {
    String credentials = argUserName + ":" + argPassword.getClearText();
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(argCharset));
  }
}
