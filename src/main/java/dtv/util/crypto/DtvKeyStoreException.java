package dtv.util.crypto;

/**
 * A key store could not be read.
 */
public class DtvKeyStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param argMessage the message
   * @param argCause the cause
   */
  public DtvKeyStoreException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }
}
