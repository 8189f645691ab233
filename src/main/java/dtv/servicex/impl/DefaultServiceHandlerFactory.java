/*
 * Builds service handlers: the bean locator supplies a handler for the service type, then the
 * parameters of that handler's service config, found by its service id in the root config, are
 * pushed into it one by one. Both collaborators are injected and must be in place before
 * getServiceHandler runs.
 */
package dtv.servicex.impl;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.IServiceHandlerFactory;
import dtv.servicex.ServiceHandlerBeanLocator;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.config.req.ConfigHelper;
import dtv.servicex.impl.config.req.ServiceConfig;

import java.util.Map;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class DefaultServiceHandlerFactory implements IServiceHandlerFactory {

    private static final Logger _logger = Logger.getLogger(DefaultServiceHandlerFactory.class);

    @Inject private ServiceHandlerBeanLocator _serviceBeanLocator;
    @Inject private ConfigHelper _serviceConfigHelper;

    @SuppressWarnings("unchecked")
    @Override
    public <REQ extends IServiceRequest, RESP extends IServiceResponse> IServiceHandler<REQ, RESP> getServiceHandler(
            ServiceType<REQ, RESP> argServiceType) {

        IServiceHandler<REQ, RESP> serviceHandler = _serviceBeanLocator.getBean(argServiceType);

        if(serviceHandler != null) {
            // If no config matches the service id, the handler is returned with no parameters set.
            ServiceConfig serviceConfig = _serviceConfigHelper.getRootConfig()
                    .getServiceConfig(serviceHandler.getServiceId());

            if(serviceConfig != null) {

                for(Map.Entry<String, Object> entry : serviceConfig.getParameters().entrySet()) {
                    serviceHandler.setParameter(entry.getKey(), entry.getValue());
                }
            }

        } else {
            // A missing handler is only logged, so the caller gets null back and must check for
            // it.
            _logger.warn("Failed to find a service handler for the requested service type [" + argServiceType + "].");
        }

        return serviceHandler;
    }
}
