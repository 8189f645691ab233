/*
 * Fills the response data's exception from the raw response, unwrapping a socket timeout from a
 * web service exception; a raw response of any other exception type is used as is.
 */
package dtv.servicex.impl.resp;

import dtv.servicex.resp.IResponseAdapter;
import dtv.servicex.resp.IServiceResponseData;

import java.net.SocketTimeoutException;

import javax.xml.ws.WebServiceException;

/**
 * This class is meant to address any exception based responses. It is highly simplified.
 */
public class ExceptionResponseAdapter implements IResponseAdapter {
  /**
   * {@inheritDoc}
   */
  @Override
  public IServiceResponseData adaptResponse(IServiceResponseData argResponseData) {
    Exception exception = null;
    Object rawResponse = argResponseData.getRawResponse();

    // Unwrapped so that error cases matching by class name see SocketTimeoutException rather than
    // the wrapper.
    if (rawResponse instanceof WebServiceException) {
      WebServiceException webSvcEx = (WebServiceException) rawResponse;
      if (webSvcEx.getCause() instanceof SocketTimeoutException) {
        exception = (SocketTimeoutException) webSvcEx.getCause();
      }
    }

    if (exception == null && rawResponse instanceof Exception) {
      exception = (Exception)rawResponse;
    }
    // Replaces any earlier exception, setting null when the raw response is not an exception.
    argResponseData.setException(exception);
    return argResponseData;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setParameter(String argName, Object argValue) {
  }
}
