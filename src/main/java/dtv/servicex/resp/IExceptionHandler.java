package dtv.servicex.resp;

import dtv.service.ServiceException;

/**
 * <p>
 * An IExceptionHandler interrogates StroomServiceResponses for potential issues. If present, a
 * RuntimeException which represents the issue to the user, which may be thrown immediately by the
 * ExceptionHandler (for non-status-based errors) or left in the IStroomServiceResponse for the
 * Service to evaluate (for status codes outside the legal range).
 * </p>
 */
public interface IExceptionHandler {

  /**
   * Interrogates a response, constructing an exception if an error exists.
   * @param argData The data from response.
   * @return The response data of the parsed request.
   */
  IServiceResponseData interrogateResponse(IServiceResponseData argData) throws ServiceException;

  /**
   * @param argErrorHandler an {@link IErrorHandler} to assign.
   */
  void setErrorHandler(IErrorHandler argErrorHandler);

  /**
   * @param argResponseAdapter an {@link IResponseAdapter} to assign.
   */
  void setResponseAdapter(IResponseAdapter argResponseAdapter);

}
