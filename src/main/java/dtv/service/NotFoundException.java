package dtv.service;

/**
 * The object asked for does not exist on the service.
 */
public class NotFoundException extends ServiceException {

  private static final long serialVersionUID = 1L;

  public NotFoundException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }
}
