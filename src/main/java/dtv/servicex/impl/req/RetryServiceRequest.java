package dtv.servicex.impl.req;

import dtv.xst.dao.ctl.IServiceRetry;

/**
 * A service request designed specifically to retry a failed service request.
 */
public class RetryServiceRequest extends ServiceRequest {
  /**
   * The retry record this request stands for. Only the constructor sets it, and it stays null if
   * null was passed.
   */
  private IServiceRetry _serviceRetry;

  /**
   * Instantiates a <code>RetryServiceRequest</code>.
   *
   * @param argServiceRetry The retry instance.
   */
  public RetryServiceRequest(IServiceRetry argServiceRetry) {
    _serviceRetry = argServiceRetry;
  }

  /**
   * Gets the <code>ServiceRetry</code> instance associated with this request.
   *
   * @return the retry object.
   */
  public IServiceRetry getServiceRetry() {
    return _serviceRetry;
  }
}
