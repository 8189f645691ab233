package dtv.util.crypto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts values of the form <code>{AES}</code> + Base64(IV + cipher text): AES/GCM with a 12-byte
 * IV and a 128-bit tag, keyed by the secret key entry under the key name in the PKCS12 key store
 * that system property <code>dtv.keystore.location</code> names. System property
 * <code>dtv.keystore.password</code> opens both the store and the entry. The properties are read
 * on each decryption.
 */
public class DtvDecrypter implements IDtvDecrypter {

  /** The prefix of an encrypted value. */
  private static final String PREFIX = "{AES}";
  private static final String KEYSTORE_LOCATION_PROPERTY = "dtv.keystore.location";
  private static final String KEYSTORE_PASSWORD_PROPERTY = "dtv.keystore.password";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  private final String _keyName;

  private DtvDecrypter(String argKeyName) {
    _keyName = argKeyName;
  }

  /**
   * Gets a decrypter for a key.
   *
   * @param argKeyName the alias of the secret key in the key store
   * @return the decrypter
   */
  public static IDtvDecrypter getInstance(String argKeyName) {
    return new DtvDecrypter(argKeyName);
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalStateException when an encrypted value cannot be decrypted
   */
  @Override
  public String decryptIfEncrypted(String argValue) {
    if ((argValue == null) || !argValue.startsWith(PREFIX)) {
      return argValue;
    }
    byte[] data;
    try {
      data = Base64.getDecoder().decode(argValue.substring(PREFIX.length()));
    } catch (IllegalArgumentException ex) {
      // not Base64, so not an encrypted value
      return argValue;
    }

    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
      return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (IllegalStateException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IllegalStateException("Value could not be decrypted with key [" + _keyName + "]", ex);
    }
  }

  private Key getKey() throws Exception {
    String location = System.getProperty(KEYSTORE_LOCATION_PROPERTY);
    if (location == null) {
      throw new IllegalStateException("System property " + KEYSTORE_LOCATION_PROPERTY + " is not set");
    }
    String password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, "");
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(location)) {
      keyStore.load(in, password.toCharArray());
    }
    Key key = keyStore.getKey(_keyName, password.toCharArray());
    if (key == null) {
      throw new IllegalStateException("Key store " + location + " holds no key [" + _keyName + "]");
    }
    return key;
  }
}
