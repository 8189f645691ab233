package dtv.util.crypto;

/**
 * Decrypts configuration values that are held encrypted.
 */
public interface IDtvDecrypter {

  /**
   * Decrypts a value when it is encrypted.
   *
   * @param argValue the value, may be null
   * @return the clear value; a value that is not encrypted comes back unchanged
   */
  String decryptIfEncrypted(String argValue);
}
