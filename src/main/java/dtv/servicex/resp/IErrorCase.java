package dtv.servicex.resp;

import dtv.service.ServiceException;
import dtv.util.IHasParameters;

/**
 * <p>
 * A test for a case where an error exists in a service response and a way to indicate when that
 * case has been detected.
 * </p>
 */
public interface IErrorCase extends IHasParameters {

  /**
   * Tests the response to see if there is a single case.
   * @param argData - The data of the response being tested.
   */
  void testCase(IServiceResponseData argData) throws ServiceException;

}
