package dtv.service;

/**
 * This exception is generated if something goes wrong at the service level of the application.
 * Typically this is for any general infrastructure type of failure.
 */
public class ServiceException extends RuntimeException {

  /**
   * Unchecked, so service failures pass through callers that do not declare them.
   */
  private static final long serialVersionUID = -7689471951902440174L;

  public ServiceException(String argMessage) {
    super(argMessage);
  }

  /**
   * Keeps the cause, so the underlying failure stays in the stack trace.
   */
  public ServiceException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }

  public ServiceException(Throwable argCause) {
    super(argCause);
  }
}
