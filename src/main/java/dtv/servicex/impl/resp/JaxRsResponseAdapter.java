package dtv.servicex.impl.resp;

import dtv.servicex.resp.IServiceResponseData;

import javax.ws.rs.core.Response;

/**
 * Adds the HTTP status of a JAX-RS response as the response code, and its reason phrase as the
 * message, so error cases can match them.
 */
public class JaxRsResponseAdapter extends ExceptionResponseAdapter {

  /** {@inheritDoc} */
  @Override
  public IServiceResponseData adaptResponse(IServiceResponseData argResponseData) {
    IServiceResponseData data = super.adaptResponse(argResponseData);
    if (data.getRawResponse() instanceof Response) {
      Response.StatusType status = ((Response) data.getRawResponse()).getStatusInfo();
      data.setResponseCode(String.valueOf(status.getStatusCode()));
      data.setResponseMessage(status.getReasonPhrase());
    }
    return data;
  }
}
