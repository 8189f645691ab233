package dtv.servicex.impl.resp;

import dtv.service.ServiceException;
import dtv.servicex.resp.IErrorCase;
import dtv.servicex.resp.IErrorHandlerWithCases;
import dtv.servicex.resp.IServiceResponseData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The default error handler implementation. It holds a collection of error cases created during
 * configuration. When the error handler handles a response, it compare the response to the configured
 * error cases. If any errors found, a specified exception is thrown.
 */
public class ErrorHandler implements IErrorHandlerWithCases {
  /**
   * Cases are tested in insertion order, and duplicates are kept.
   */
  private Collection<IErrorCase> _errorCases = new ArrayList<IErrorCase>();

  /**
   * Adds the provided error cases.
   *
   * @param argErrorCases An array of error cases to be added.
   */
  @Override
  public void addErrorCase(IErrorCase... argErrorCases) {
    if (argErrorCases != null) {
      for (IErrorCase errorCase : argErrorCases) {
        // Null elements are added as they are and would cause a NullPointerException when
        // handleError reaches them.
        _errorCases.add(errorCase);
      }
    }
  }

  /**
   * Gets all the configured error cases.
   *
   * @return The list of error cases.
   */
  @Override
  public Collection<IErrorCase> getErrorCases() {
    // Returns a copy, so changing the result does not change this handler's cases.
    return new ArrayList<IErrorCase>(_errorCases);
  }

  /**
   * Handles the response and throws the configured exception if an error is detected in the response.
   *
   * @param argResponseData The data obtained from a service call
   * @return The response data object
   * @throws ServiceException An exception thrown due to a match with the service response data
   */
  @Override
  public IServiceResponseData handleError(IServiceResponseData argResponseData)
      throws ServiceException {
    // The first matching case throws and later cases are not tested. With no match, the same data
    // object is returned unchanged.
    for (IErrorCase errorCase : _errorCases) {
      errorCase.testCase(argResponseData);
    }
    return argResponseData;
  }

  /**
   * Removes the provided error cases.
   *
   * @param argErrorCases An array of error cases to be removed.
   */
  @Override
  public void removeErrorCase(IErrorCase... argErrorCases) {
    if (argErrorCases != null) {
      for (IErrorCase errorCase : argErrorCases) {
        // Removes one occurrence per argument, found by equals.
        _errorCases.remove(errorCase);
      }
    }
  }

  /**
   * Sets all error cases.
   *
   * @param argErrorCases The set of error cases.
   */
  @Override
  public void setErrorCases(Collection<IErrorCase> argErrorCases) {
    // Keeps the given collection itself, not a copy, so the caller's later changes affect
    // handling.
    _errorCases = argErrorCases;
  }
}
