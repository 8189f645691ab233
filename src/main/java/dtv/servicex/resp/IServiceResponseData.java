package dtv.servicex.resp;

/**
 * <p>
 * A temporary response object that is used to pass data between parts of the StroomService
 * pipeline before being converted into an IStroomServiceResponse.
 * </p>
 */
public interface IServiceResponseData {

  /**
   * @return The exception thrown in the {@link IExceptionHandler}, if present.
   */
  Exception getException();

  /**
   * @return The raw, unmodified server response.
   */
  Object getRawResponse();

  /**
   * @return The response code of the raw server response.
   */
  String getResponseCode();

  /**
   * @return The response message of the raw server response.
   */
  String getResponseMessage();

  /**
   * Sets an exception that was thrown by the {@link IExceptionHandler}.
   * @param argException - The exception to set.
   */
  void setException(Exception argException);

  /**
   * Sets the updated response code, based on the results of the {@link IErrorHandler}.
   * @param argResponseCode - The updated response code.
   */
  void setResponseCode(String argResponseCode);

  /**
   * Sets the updated response message, based on the results of the {@link IErrorHandler}.
   * @param argResponseMessage - The updated response message.
   */
  void setResponseMessage(String argResponseMessage);

}
