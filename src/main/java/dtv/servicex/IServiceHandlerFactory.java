package dtv.servicex;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;

/**
 * Looks up the handler for a service type; the type's generic parameters fix the request and
 * response types of the returned handler.
 */
public interface IServiceHandlerFactory {

  /**
   * Gets an instance of the ServiceHandler for the specified service type.
   * @param <REQ> The request type of the service.
   * @param <RESP> The response type of the service.
   * @param argServiceType The service type to get a handler for.
   * @return The service handler for the service type.
   */
  <REQ extends IServiceRequest, RESP extends IServiceResponse> IServiceHandler<REQ, RESP> getServiceHandler(
      ServiceType<REQ, RESP> argServiceType);
}
