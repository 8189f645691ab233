package dtv.servicex;

import dtv.service.req.IServiceResponse;
import dtv.servicex.impl.req.RetryServiceRequest;

/**
 * Java object representation of an "extended" service type with support for retries,
 * carrying the ID of the service handler used for retries.
 */
public class RetryServiceType extends ServiceType<RetryServiceRequest, IServiceResponse> {

  private final String _retryServiceHandlerId;

  /**
   * Constructor.  The retry service handler ID is the service handler ID suffixed with "_RETRY".
   * @param argServiceHandlerId The service handler ID;
   */
  public RetryServiceType(String argServiceHandlerId) {
    super(argServiceHandlerId);
    // The retry ID is derived by suffixing, so "ORDER" gives "ORDER_RETRY". A null handler ID
    // gives "null_RETRY", because string concatenation turns null into "null".
    _retryServiceHandlerId = argServiceHandlerId + "_RETRY";
  }

  /**
   * Constructor which allows you to specify different service IDs for the primary and retry service handlers.
   * @param argServiceId The service handler ID.
   * @param argRetryServiceId The retry service handler ID.
   */
  public RetryServiceType(String argServiceId, String argRetryServiceId) {
    super(argServiceId);
    // No suffix is added here; the retry ID is used exactly as given.
    _retryServiceHandlerId = argRetryServiceId;
  }

  public String getRetryServiceHandlerId() {
    return _retryServiceHandlerId;
  }
}
