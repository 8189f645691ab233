package dtv.servicex.impl;

import dtv.service.ServiceException;
import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.impl.resp.ServiceResponseData;
import dtv.servicex.resp.IExceptionHandler;

import java.util.Map;

/**
 * Base for service handlers: holds the service id and the exception handler that interrogates
 * raw responses and exceptions.
 */
public abstract class AbstractServiceHandler<REQ extends IServiceRequest, RESP extends IServiceResponse>
    implements IServiceHandler<REQ, RESP> {

  private String _serviceId;
  private IExceptionHandler _exceptionHandler;

  /** {@inheritDoc} */
  @Override
  public String getServiceId() {
    return _serviceId;
  }

  /**
   * Sets the service id whose configuration this handler uses.
   * @param argServiceId the service id
   */
  public void setServiceId(String argServiceId) {
    _serviceId = argServiceId;
  }

  /**
   * Gets the exception handler.
   * @return the exception handler
   */
  public IExceptionHandler getExceptionHandler() {
    return _exceptionHandler;
  }

  /** {@inheritDoc} */
  @Override
  public void setExceptionHandler(IExceptionHandler argExceptionHandler) {
    _exceptionHandler = argExceptionHandler;
  }

  /** Parameters are ignored unless a subclass handles them. */
  @Override
  public void setParameter(String argName, Object argValue) {}

  /**
   * Routes each entry through setParameter.
   * @param argParameters the parameters
   */
  @Override
  public void setParameters(Map<String, Object> argParameters) {
    for (Map.Entry<String, Object> entry : argParameters.entrySet()) {
      setParameter(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Has the exception handler interrogate the raw response; it throws when an error case matches.
   * @param argResponse the raw response
   */
  protected void checkForExceptions(Object argResponse) {
    _exceptionHandler.interrogateResponse(new ServiceResponseData(argResponse));
  }

  /**
   * Has the exception handler interrogate the exception and returns what should be thrown: the
   * ServiceException the handler throws, else the exception itself when unchecked, else a
   * ServiceException wrapping it.
   * @param argException the exception caught
   * @return the exception to throw
   */
  protected RuntimeException translateException(Exception argException) {
    try {
      checkForExceptions(argException);
    } catch (ServiceException ex) {
      return ex;
    }
    if (argException instanceof RuntimeException) {
      return (RuntimeException) argException;
    }
    return new ServiceException(argException);
  }
}
