package dtv.servicex.impl.resp;

import dtv.service.ServiceException;
import dtv.servicex.resp.IErrorHandler;
import dtv.servicex.resp.IExceptionHandler;
import dtv.servicex.resp.IResponseAdapter;
import dtv.servicex.resp.IServiceResponseData;

/**
 * An exception handler that passes the response data through unchanged.
 *
 *
 */
public class TrivialExceptionHandler implements IExceptionHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  public IServiceResponseData interrogateResponse(IServiceResponseData argResponseData)
      throws ServiceException {
    // No adapter or error cases run, so a failed response reaches the caller without a
    // ServiceException. The setters discard whatever handler and adapter are configured.
    return argResponseData;
  }

  /**
   * Ignores the error handler.
   *
   * @param argErrorHandler The error handler
   */
  @Override
  public void setErrorHandler(IErrorHandler argErrorHandler) {
  }

  /**
   * Ignores the response adapter.
   *
   * @param argResponseAdapter The response adapter
   */
  @Override
  public void setResponseAdapter(IResponseAdapter argResponseAdapter) {
  }
}
