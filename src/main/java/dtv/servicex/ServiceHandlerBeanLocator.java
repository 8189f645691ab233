/*
 * Looks up the handler bean for a service type, with the handler's request and response types tied
 * to that type.
 */
package dtv.servicex;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;

public interface ServiceHandlerBeanLocator {
    <REQ extends IServiceRequest, RESP extends IServiceResponse> IServiceHandler<REQ, RESP> getBean(ServiceType<REQ, RESP> serviceType);
}
