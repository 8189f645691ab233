package dtv.servicex.impl.resp;

import dtv.service.ServiceException;
import dtv.servicex.resp.IErrorHandler;
import dtv.servicex.resp.IExceptionHandler;
import dtv.servicex.resp.IResponseAdapter;
import dtv.servicex.resp.IServiceResponseData;

/**
 * The default exception handler modified to incl. adapted and error handling.
 *
 *
 */
public class DefaultExceptionHandler implements IExceptionHandler {
  private IResponseAdapter _responseAdapter = null;
  private IErrorHandler _errorHandler = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public IServiceResponseData interrogateResponse(IServiceResponseData argResponseData)
      throws ServiceException {
    // The adapter runs first so the error cases test the exception it filled in. Both
    // collaborators must be set beforehand; if either is left null, this throws
    // NullPointerException.
    IServiceResponseData responseData = _responseAdapter.adaptResponse(argResponseData);
    responseData = _errorHandler.handleError(responseData);
    return responseData;
  }

  /**
   * Sets the error handler.
   *
   * @param argErrorHandler The error handler
   */
  @Override
  public void setErrorHandler(IErrorHandler argErrorHandler) {
    _errorHandler = argErrorHandler;
  }

  /**
   * Sets the response adapter
   *
   * @param argResponseAdapter The response adapter
   */
  @Override
  public void setResponseAdapter(IResponseAdapter argResponseAdapter) {
    _responseAdapter = argResponseAdapter;
  }
}
