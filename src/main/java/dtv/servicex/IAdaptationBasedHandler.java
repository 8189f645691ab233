/*
 * Contract for a service handler that converts a request into a call payload and the reply back
 * into a result. It does this through configurable preparers, adapters, decorators and
 * transformers, set separately for the request and the response side.
 */
package dtv.servicex;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;

import java.util.List;

public interface IAdaptationBasedHandler<REQ extends IServiceRequest, RESP extends IServiceResponse>
    extends IServiceHandler<REQ, RESP> {

  /**
   * In AbstractAdaptationBasedHandler, false makes response adaptation return null before any
   * response preparer, adapter or decorator runs.
   */
  void setProcessResponse(boolean argProcessResponse);

  void setRequestAdapters(List<IAdapter> argRequestAdapters);

  void setRequestDecorators(List<IDecorator> argRequestDecorators);

  void setRequestPreparer(IPreparer argRequestPreparer);

  void setRequestTransformer(ITransformer argRequestTransformer);

  void setResponseAdapters(List<IAdapter> argResponseAdapters);

  void setResponseDecorators(List<IDecorator> argResponseDecorators);

  void setResponsePreparer(IPreparer argResponsePreparer);

  void setResponseTransformer(ITransformer argResponseTransformer);

}
