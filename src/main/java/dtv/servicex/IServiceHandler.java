package dtv.servicex;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.resp.IExceptionHandler;
import dtv.util.IHasParameterMap;

/**
 * Base interface for all classes which are responsible for handling services.
 */
public interface IServiceHandler<REQ extends IServiceRequest, RESP extends IServiceResponse> extends IHasParameterMap {

  /**
   * Returns the service ID of the specific service that will be handled by this class.
   * @return The targeted service ID.
   */
  String getServiceId();

  /**
   * Handles the specified service under this class' responsibility.
   * @param argRequest The IServiceRequest object on which the service request is based.
   * @param argServiceType The type of the service being handled.
   * @return The IServiceResponse for the service.
   */
  RESP handleService(REQ argRequest, ServiceType<REQ, RESP> argServiceType);

  /**
   * Initializes this instance with the supplied IExceptionHandler.
   * @param argExceptionHandler Pre-manufactured IExceptionHandler instance.
   */
  void setExceptionHandler(IExceptionHandler argExceptionHandler);
}
