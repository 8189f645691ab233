/*
 * Checks how DefaultExceptionHandler, with a JaxRsResponseAdapter and an ErrorHandler of ErrorCase
 * rules, turns raw service responses into exceptions. exceptionHandler() builds four cases, each
 * matching on one thing: a response code pattern, a message pattern, the class of a wrapped
 * exception or the class of the raw response. interrogate() wraps a raw object in
 * ServiceResponseData and expects the given exception type. The same handler is reused by
 * JaxRsHandlerTest and, here, by an AbstractWebServiceHandler.
 */
package dtv.servicex.impl;

import static org.junit.jupiter.api.Assertions.*;

import dtv.service.NotFoundException;
import dtv.service.ServiceException;
import dtv.service.ServiceTimeoutException;
import dtv.service.ServiceUnavailableException;
import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.resp.DefaultExceptionHandler;
import dtv.servicex.impl.resp.ErrorCase;
import dtv.servicex.impl.resp.ErrorHandler;
import dtv.servicex.impl.resp.JaxRsResponseAdapter;
import dtv.servicex.impl.resp.ServiceResponseData;
import dtv.servicex.impl.resp.TrivialExceptionHandler;
import dtv.servicex.resp.IServiceResponseData;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.ws.rs.core.Response;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

class ServiceErrorHandlingTest {

  /** A raw response an error case names by class. */
  static class Fault {}

  /** Lacks the (String, Throwable) constructor an error case needs. */
  public static class BareException extends ServiceException {
    public BareException(String argMessage) {
      super(argMessage);
    }
  }

  /**
   * A null argument leaves that criterion unset, so each case below matches on a single criterion.
   */
  static ErrorCase errorCase(Class<? extends ServiceException> argThrows, String argCode,
      String argMessage, String argException) {
    ErrorCase errorCase = new ErrorCase();
    errorCase.setThrows(argThrows);
    errorCase.setCode(argCode);
    errorCase.setMessage(argMessage);
    errorCase.setException(argException);
    return errorCase;
  }

  static DefaultExceptionHandler exceptionHandler() {
    ErrorHandler errorHandler = new ErrorHandler();
    // "40\d" covers codes 400 to 409, and the message pattern matches the 503 reason phrase. The
    // timeout case names the cause class by its full name, and the last case names Fault.
    errorHandler.addErrorCase(errorCase(NotFoundException.class, "40\\d", null, null),
        errorCase(ServiceUnavailableException.class, null, "ServiceUnavail.*", null),
        errorCase(ServiceTimeoutException.class, null, null, SocketTimeoutException.class.getName()),
        errorCase(BareException.class, null, null, Fault.class.getName()));
    DefaultExceptionHandler handler = new DefaultExceptionHandler();
    handler.setResponseAdapter(new JaxRsResponseAdapter());
    handler.setErrorHandler(errorHandler);
    return handler;
  }

  static Exception interrogate(Class<? extends Exception> argExpected, Object argRaw) {
    return assertThrows(argExpected,
        () -> exceptionHandler().interrogateResponse(new ServiceResponseData(argRaw)));
  }

  @Test
  void eachKindOfCaseThrowsItsExceptionWithTheMessageAndCode() {
    // The message joins the reason phrase with the code: 404 gives "Not Found (Error code: 404)".
    assertEquals("Not Found (Error code: 404)",
        interrogate(NotFoundException.class, Response.status(404).build()).getMessage());
    assertEquals("Service Unavailable (Error code: 503)",
        interrogate(ServiceUnavailableException.class, Response.status(503).build()).getMessage());
    SocketTimeoutException timeout = new SocketTimeoutException();
    // The case matches the SocketTimeoutException wrapped in the WebServiceException, keeps it as
    // the cause and uses a generic message.
    Exception ex = interrogate(ServiceTimeoutException.class, new WebServiceException(timeout));
    assertEquals("A service exception has occurred.", ex.getMessage());
    assertSame(timeout, ex.getCause());
    // BareException lacks the (String, Throwable) constructor, so a plain ServiceException is
    // thrown; getClass checks it is exactly that type.
    assertEquals(ServiceException.class, interrogate(ServiceException.class, new Fault()).getClass());
  }

  @Test
  void unmatchedResponseAndTheTrivialHandlerPassTheDataThrough() {
    IServiceResponseData ok = new ServiceResponseData(Response.ok().build());
    // A 200 matches no case, so the same data object comes back with its response code filled in
    // as "200".
    assertSame(ok, exceptionHandler().interrogateResponse(ok));
    assertEquals("200", ok.getResponseCode());
    IServiceResponseData missing = new ServiceResponseData(Response.status(404).build());
    // The trivial handler returns the data untouched without reading the code, which therefore
    // stays null.
    assertSame(missing, new TrivialExceptionHandler().interrogateResponse(missing));
    assertNull(missing.getResponseCode());
  }

  @Test
  void webServiceHandlerRethrowsWhatTheCasesLeave() {
    // An anonymous handler whose handleService is never called; only handleException is exercised.
    AbstractWebServiceHandler<Object, IServiceRequest, IServiceResponse> handler =
        new AbstractWebServiceHandler<>() {
          @Override
          public IServiceResponse handleService(IServiceRequest argRequest,
              ServiceType<IServiceRequest, IServiceResponse> argType) {
            return null;
          }
        };
    handler.setExceptionHandler(exceptionHandler());
    IOException io = new IOException();
    // A checked IOException that matches no case is wrapped in a ServiceException with it as the
    // cause.
    assertSame(io, assertThrows(ServiceException.class, () -> handler.handleException(io)).getCause());
    IllegalStateException state = new IllegalStateException();
    // An unmatched runtime exception is rethrown as is.
    assertSame(state, assertThrows(IllegalStateException.class, () -> handler.handleException(state)));
    // A wrapped timeout still maps to ServiceTimeoutException through the cases.
    assertThrows(ServiceTimeoutException.class,
        () -> handler.handleException(new WebServiceException(new SocketTimeoutException())));
  }
}
