package dtv.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A string held encrypted in memory (AES/GCM) under one random key made for this process.
 */
public final class EncString {

  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static SecretKey _processKey;

  private final byte[] _iv;
  private final byte[] _cipherText;
  private final boolean _empty;

  private EncString(byte[] argIv, byte[] argCipherText, boolean argEmpty) {
    _iv = argIv;
    _cipherText = argCipherText;
    _empty = argEmpty;
  }

  /**
   * Tells whether a value is null or empty.
   *
   * @param argValue the value, may be null
   * @return true when it is null or holds the empty string
   */
  public static boolean isEmpty(EncString argValue) {
    return (argValue == null) || argValue._empty;
  }

  /**
   * Encrypts a string.
   *
   * @param argValue the clear string, may be null
   * @return the encrypted value, or null for null
   * @throws SecretKeyCipherStoreException when the value cannot be encrypted
   */
  public static EncString valueOf(String argValue) throws SecretKeyCipherStoreException {
    if (argValue == null) {
      return null;
    }
    try {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, getProcessKey(), new GCMParameterSpec(TAG_BITS, iv));
      return new EncString(iv, cipher.doFinal(argValue.getBytes(StandardCharsets.UTF_8)), argValue.isEmpty());
    } catch (GeneralSecurityException ex) {
      throw new SecretKeyCipherStoreException("The value could not be encrypted", ex);
    }
  }

  private static synchronized SecretKey getProcessKey() throws GeneralSecurityException {
    if (_processKey == null) {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256, RANDOM);
      _processKey = generator.generateKey();
    }
    return _processKey;
  }

  /**
   * Decrypts the value.
   *
   * @return the clear string
   * @throws SecretKeyCipherStoreException when the value cannot be decrypted
   */
  public String getClearText() throws SecretKeyCipherStoreException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, getProcessKey(), new GCMParameterSpec(TAG_BITS, _iv));
      return new String(cipher.doFinal(_cipherText), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException ex) {
      throw new SecretKeyCipherStoreException("The value could not be decrypted", ex);
    }
  }
}
