package dtv.servicex.impl.resp;

import dtv.servicex.resp.IServiceResponseData;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A response data wrapper that contains useful information about the response.
 *
 */
public class ServiceResponseData implements IServiceResponseData {
  private String _responseCode;
  private String _responseMessage;
  private Exception _exception;
  /**
   * Only the raw response is fixed at construction. Code, message and exception start null and are
   * filled in later by adapters.
   */
  private final Object _rawResponse;

  /**
   * Constructor.
   *
   * @param argRawResponse The object to be wrapped by this object.
   */
  public ServiceResponseData(Object argRawResponse) {
    _rawResponse = argRawResponse;
  }

  /**
   * Gets the exception that may be contained within the response.
   *
   * @return The exception
   */
  @Override
  public Exception getException() {
    // Null until an adapter sets one.
    return _exception;
  }

  /**
   * Gets the raw response from the service.
   *
   * @return The raw response
   */
  @Override
  public Object getRawResponse() {
    return _rawResponse;
  }

  /**
   * Gets the application response code.
   *
   * @return The response code
   */
  @Override
  public String getResponseCode() {
    return _responseCode;
  }

  /**
   * Gets the application response message.
   *
   * @return The response message
   */
  @Override
  public String getResponseMessage() {
    return _responseMessage;
  }

  /**
   * Sets the exception that is detected within the response.
   *
   * @param argException The exception
   */
  @Override
  public void setException(Exception argException) {
    _exception = argException;
  }

  /**
   * Sets the application response code that is detected within the response.
   *
   * @param argResponseCode The response code
   */
  @Override
  public void setResponseCode(String argResponseCode) {
    _responseCode = argResponseCode;
  }

  /**
   * Sets the application response message that is detected within the response.
   *
   * @param argResponseMessage The response message
   */
  @Override
  public void setResponseMessage(String argResponseMessage) {
    _responseMessage = argResponseMessage;
  }

  /**
   * Converts the data to string format.
   *
   */
  @Override
  public String toString() {
    // The raw response is left out. Error case debug logs and fallback exception messages use this
    // form.
    return new ToStringBuilder(this)
        .append("responseCode", _responseCode)
        .append("responseMessage", _responseMessage)
        .append("exception", _exception)
        .toString();
  }
}
