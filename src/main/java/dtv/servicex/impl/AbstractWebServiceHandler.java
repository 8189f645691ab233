/*
 * Base for handlers that call a web service through a port object of type S. The port, service id
 * and exception handler are set from outside, and subclasses read the port and pass responses or
 * exceptions to the exception handler. setParameters forwards each map entry to setParameter,
 * which does nothing here unless a subclass overrides it. An exception handler must be set before
 * checkForExceptions or handleException runs, or the call fails with a NullPointerException.
 */
package dtv.servicex.impl;

import dtv.service.ServiceException;
import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.impl.resp.ServiceResponseData;
import dtv.servicex.resp.IExceptionHandler;
import dtv.servicex.resp.IServiceResponseData;

import java.util.Map;

public abstract class AbstractWebServiceHandler<S, REQ extends IServiceRequest, RESP extends IServiceResponse> implements IServiceHandler<REQ, RESP> {

    private String _serviceId;
    private S _servicePort;
    private IExceptionHandler _exceptionHandler;

    @Override
    public String getServiceId() {
        return _serviceId;
    }

    @Override
    public void setExceptionHandler(IExceptionHandler argExceptionHandler) {
        this._exceptionHandler = argExceptionHandler;
    }

    @Override
    public void setParameter(String argName, Object argValue) {}

    public void setParameters(Map<String, Object> argParameters) {
        for(Map.Entry<String,Object> entry : argParameters.entrySet()) {
            this.setParameter(entry.getKey(), entry.getValue());
        }
    }

    public void setServiceId(String argServiceId) {
        _serviceId = argServiceId;
    }

    public void setServicePort(S argServicePort) {
        _servicePort = argServicePort;
    }

    protected void checkForExceptions(Object argResponse) throws ServiceException{
        // Wraps the raw response so the exception handler can inspect it; the handler may throw a
        // ServiceException from here.
        IServiceResponseData responseData = new ServiceResponseData(argResponse);
        _exceptionHandler.interrogateResponse(responseData);
    }

    protected IExceptionHandler getExceptionHandler() {
        return _exceptionHandler;
    }

    protected S getServicePort() {
        return _servicePort;
    }

    /**
     * Lets the exception handler interrogate the given exception, then throws it: runtime exceptions as they
     * are, checked exceptions wrapped in a ServiceException.
     *
     * Note: The exception will actually be thrown within this method
     *
     * @param argException the exception from the service endpoint
     */
    protected void handleException(Exception argException) {
        if(argException == null) {
            throw new IllegalArgumentException("Neither a null exception argument nor a non-exception cause " +
                    "for that exception can be provided to handleException");
        }

        // The exception handler sees the exception first and may throw its own ServiceException
        // before the rethrow below.
        this.checkForExceptions(argException);

        RuntimeException toThrow;

        if(argException instanceof RuntimeException) {
            toThrow = (RuntimeException)argException;

        } else {
            // Checked exceptions are wrapped because ServiceException is a RuntimeException, so an
            // IOException leaves inside a ServiceException while an IllegalStateException is
            // thrown unchanged.
            toThrow = new ServiceException(argException);
        }

        throw toThrow;
    }
}
