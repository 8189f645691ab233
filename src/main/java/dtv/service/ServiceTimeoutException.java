/*
 * Unchecked, as ServiceException extends RuntimeException; a catch for this type must precede one
 * for ServiceException.
 */
package dtv.service;

public class ServiceTimeoutException extends ServiceException {

  private static final long serialVersionUID = 1L;

  public ServiceTimeoutException(String argMessage) {
    super(argMessage);
  }

  public ServiceTimeoutException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }

  public ServiceTimeoutException(Throwable argCause) {
    super(argCause);
  }

}
