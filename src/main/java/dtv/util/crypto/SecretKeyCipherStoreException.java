package dtv.util.crypto;

/**
 * A value could not be enciphered or deciphered with the in-memory secret key.
 */
public class SecretKeyCipherStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param argMessage the message
   * @param argCause the cause
   */
  public SecretKeyCipherStoreException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }
}
