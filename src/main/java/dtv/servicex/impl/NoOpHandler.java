/*
 * Implements the service handler contract without doing anything: the id and every handled
 * response are null, and the exception handler and parameter setters ignore what they are given.
 */
package dtv.servicex.impl;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.ServiceType;
import dtv.servicex.resp.IExceptionHandler;

import java.util.Map;

public class NoOpHandler implements IServiceHandler<IServiceRequest, IServiceResponse> {

  @Override
  public String getServiceId() {
    return null;
  }

  @Override
  public IServiceResponse handleService(
      IServiceRequest argServiceRequest,
      ServiceType<IServiceRequest, IServiceResponse> argServiceType) {
    // Callers get null instead of a response, so they must handle a null result.
    return null;
  }

  @Override
  public void setExceptionHandler(IExceptionHandler argExceptionHandler) {

  }

  @Override
  public void setParameter(String argName, Object argValue) {

  }

  public void setParameters(Map<String, Object> argParameters) {

  }
}
