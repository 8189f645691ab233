package dtv.servicex.resp;

import dtv.service.ServiceException;

/**
 * <p>
 * Validates the data of a response for error conditions.
 * </p>
 */
public interface IErrorHandler {

  /**
   * Validates the data of a response for error conditions.
   * @param argData - The data of the response being tested.
   * @return An IServiceResponseData which represents an exception if one
   * is detected. Null is returned if the response contains no errors.
   */
  IServiceResponseData handleError(IServiceResponseData argData) throws ServiceException;

}
