package dtv.servicex.resp;

import java.util.Collection;

/**
 * <p>
 * Builds upon the standard error handler by allowing the adding and removing of error cases.
 * </p>
 */
public interface IErrorHandlerWithCases extends IErrorHandler {

  /**
   * Adds error cases to the error handler.
   * @param argCases - The cases to be added.
   */
  void addErrorCase(IErrorCase... argCases);

  /**
   * Gets the error cases associated with the error handler.
   * @return A Collection of error cases.
   */
  Collection<IErrorCase> getErrorCases();

  /**
   * Removes specific error cases from the error handler. If no cases are specified, all cases are
   * removed.
   * @param argCases - The specific cases to be removed.
   */
  void removeErrorCase(IErrorCase... argCases);

  /**
   * Removes all existing cases and sets the new ones to the new value.
   * @param argCases - The updated list of error cases.
   */
  void setErrorCases(Collection<IErrorCase> argCases);

}
