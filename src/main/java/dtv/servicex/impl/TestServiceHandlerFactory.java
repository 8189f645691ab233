/*
 * Looks up a test version of each service handler first and uses the normal one when none exists.
 * The requested handler ID gets a TEST_ prefix and the parent lookup is tried with it; a
 * NoSuchBeanDefinitionException leads to a second lookup with the original type.
 * getNotFoundLoggingLevel returns TRACE for the parent class to use.
 */
package dtv.servicex.impl;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.ServiceType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Service handler factory that returns test versions of the service handlers.
 *
 *
 */
public class TestServiceHandlerFactory extends ServiceHandlerFactoryBean {

    private static final Logger LOG = LogManager.getLogger(TestServiceHandlerFactory.class);

    @Override
    public <REQ extends IServiceRequest, RESP extends IServiceResponse> IServiceHandler<REQ, RESP> getServiceHandler(
            ServiceType<REQ, RESP> argServiceType) {
        // Create a [TEST_] ServiceType to get from the bean registry
        ServiceType<REQ, RESP> testServiceType = new ServiceType<>("TEST_" + argServiceType.getServiceHandlerId());

        IServiceHandler<REQ, RESP> serviceHandler;

        try {
            // For a handler ID of X, this asks the parent for TEST_X.
            serviceHandler = super.getServiceHandler(testServiceType);
        } catch (NoSuchBeanDefinitionException ex) {
            LOG.trace(() -> "No test bean available for service type [" + testServiceType.getServiceHandlerId() + "]");
            // This call is outside the try, so if the plain handler is also missing, its exception
            // reaches the caller.
            serviceHandler = super.getServiceHandler(argServiceType);
        }

        return serviceHandler;
    }

    @Override
    protected Level getNotFoundLoggingLevel() {
        return Level.TRACE;
    }

}
