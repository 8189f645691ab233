package dtv.servicex.impl.resp;

import dtv.service.ServiceException;
import dtv.servicex.resp.IErrorCase;
import dtv.servicex.resp.IServiceResponseData;
import dtv.util.StringUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The default error case implementation.
 *
 */
public class ErrorCase implements IErrorCase {
  private static final Logger LOG = LogManager.getLogger(ErrorCase.class);

  private final Map<String, Object> _parameters = new HashMap<String, Object>();
  /**
   * Each test is skipped while its pattern field is null. This class is used by every match, so it
   * must be set for any test to throw the configured type.
   */
  private Class<? extends ServiceException> _throwsClass;
  private String _responseCode;
  private String _responseMessage;
  private String _responseException;

  /**
   * Sets the response code to be tested.
   *
   * @param argResponseCode The response code regex pattern
   */
  public void setCode(String argResponseCode) {
    _responseCode = argResponseCode;
  }

  /**
   * Sets the exception class name to be tested.
   *
   * @param argExceptionClassName The name of the exception class
   */
  public void setException(String argExceptionClassName) {
    _responseException = argExceptionClassName;
  }

  /**
   * Sets the response message to be tested.
   *
   * @param argResponseMessage The response message regex pattern
   */
  public void setMessage(String argResponseMessage) {
    _responseMessage = argResponseMessage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setParameter(String argName, Object argValue) {
    _parameters.put(argName, argValue);
  }

  /**
   * Sets the class of exception that is thrown if the error case is matched.
   *
   * @param argThrowsClass The class of the exception thrown
   */
  public void setThrows(Class<? extends ServiceException> argThrowsClass) {
    _throwsClass = argThrowsClass;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void testCase(IServiceResponseData argResponseData) throws ServiceException {
    // Tests run in this order and the first match throws, so later tests are skipped. If nothing
    // matches, the method returns normally.
    testResponseCode(argResponseData);
    testResponseMessage(argResponseData);
    testException(argResponseData);
    testRawResponseClass(argResponseData);
  }

  /*
   * Tests the exception (if any) against the exception specified in the error case.
   */
  private void testException(IServiceResponseData argResponseData) {
    if (_responseException != null) {
      Exception exception = argResponseData.getException();
      if (exception != null) {
        LOG.debug(() -> "Testing error case with response data [" + argResponseData
            + "] against exception class [" + _responseException + "]");
        String exceptionClass = exception.getClass().getName();
        // Compares fully qualified class names, ignoring case. A subclass of the named exception
        // does not match.
        if (_responseException.equalsIgnoreCase(exceptionClass)) {
          throwServiceException(argResponseData);
        }
      }
    }
  }

  /*
   * Tests the class of the raw response (if any) against the exception specified in the error case.
   */
  private void testRawResponseClass(IServiceResponseData argResponseData) {
    if (_responseException != null) {
      Object rawResponse = argResponseData.getRawResponse();
      if (rawResponse != null) {
        LOG.debug(() -> "Testing error case with response data [" + argResponseData
            + "] against exception class [" + _responseException + "]");
        String exceptionClass = rawResponse.getClass().getName();
        // The same class name is also checked against the raw response's type. A case can then
        // match a raw response of that class even when no exception was set.
        if (_responseException.equalsIgnoreCase(exceptionClass)) {
          throwServiceException(argResponseData);
        }
      }
    }
  }


  /*
   * Tests the response code (if any) against the response code specified in the error case.
   */
  private void testResponseCode(IServiceResponseData argResponseData) {
    if (_responseCode != null) {
      String responseCode = argResponseData.getResponseCode();
      if (responseCode != null) {
        LOG.debug(() -> "Testing error case with response data [" + argResponseData
            + "] against response code [" + _responseCode + "]");
        // String.matches needs the whole code to match. For example, pattern "5\\d\\d" matches
        // "503" but not "1503".
        if (responseCode.matches(_responseCode)) {
          throwServiceException(argResponseData);
        }
      }
    }
  }

  /*
   * Tests the response message (if any) against the response message specified in the error case.
   */
  private void testResponseMessage(IServiceResponseData argResponseData) {
    if (_responseMessage != null) {
      String responseMessage = argResponseData.getResponseMessage();
      if (responseMessage != null) {
        LOG.debug(() -> "Testing error case with response data [" + argResponseData
            + "] against response message pattern [" + _responseMessage + "]");
        // The message and the pattern are both packed before whole-string matching, so the pattern
        // is written against the packed form.
        String packedMessage = StringUtils.pack(responseMessage);
        String packedExpression = StringUtils.pack(_responseMessage);
        if (packedMessage.matches(packedExpression)) {
          throwServiceException(argResponseData);
        }
      }
    }
  }

  /*
   * Throws the service exception specified during configuration.
   */
  private void throwServiceException(IServiceResponseData argResponseData) {
    ServiceException serviceEx;
    try {
      // The configured class needs a public (String, Throwable) constructor. Any reflection
      // failure, including a null _throwsClass, throws a plain ServiceException instead.
      Constructor<? extends ServiceException> ctor =
          _throwsClass.getConstructor(String.class, Throwable.class);
      String message;
      if (argResponseData.getResponseMessage() != null) {
        message = argResponseData.getResponseMessage();
      } else {
        message = "A service exception has occurred.";
      }
      String responseCode = argResponseData.getResponseCode();
      if (responseCode != null) {
        // For example, message "Timeout" with code "504" becomes "Timeout (Error code: 504)".
        message += " (Error code: " + responseCode + ")";
      }
      // The cause passed on is null when the adapter set no exception.
      serviceEx = ctor.newInstance(message, argResponseData.getException());
    } catch (Exception ex) {
      serviceEx = new ServiceException("An exception occurred creating the configured exception class ["
          + _throwsClass + "] for response " + argResponseData);
    }
    throw serviceEx;
  }
}
