package dtv.servicex.resp;

import dtv.util.IHasParameters;

/**
 * <p>
 * An interface which converts an IServiceResponseData to an IServiceResponseData.
 * </p>
 */
public interface IResponseAdapter extends IHasParameters {

  /**
   * Converts a response to a specified format.
   * @param argResponse The data of the raw response from the server.
   * @return A response.
   */
  IServiceResponseData adaptResponse(IServiceResponseData argResponse);

}
