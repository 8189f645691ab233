package dtv.service;

/**
 * This exception indicates the service has been brought down or is unavailable.
 */
public class ServiceUnavailableException extends ServiceException {

  private static final long serialVersionUID = 7035907893397416048L;

  /**
   * A subtype of ServiceException. Catch it before the base class to handle an unavailable service
   * separately.
   */
  public ServiceUnavailableException(String argMessage) {
    super(argMessage);
  }

  public ServiceUnavailableException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }

  public ServiceUnavailableException(Throwable argCause) {
    super(argCause);
  }
}
