/*
 * Identifies a kind of service by its handler ID string. Equality, hashing and the string form all
 * come from that ID alone. Instances can therefore serve as map keys, and a RetryServiceType
 * matches a plain ServiceType that has the same ID.
 */
package dtv.servicex;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;

/**
 * Java object representation of valid service types.
 */
public class ServiceType<REQ extends IServiceRequest, RESP extends IServiceResponse> {

  private final String _serviceHandlerId;

  public ServiceType(String argServiceHandlerId) {
    _serviceHandlerId = argServiceHandlerId;
  }

  @Override
  public boolean equals(Object argObj) {
    // The instanceof test admits subclasses, so the generic parameters and the concrete class
    // never affect equality.
    if (argObj == null) {
      return false;
    } else if (!(argObj instanceof ServiceType)) {
      return false;
    }
    ServiceType<?, ?> other = (ServiceType<?, ?>)argObj;
    // Two types with null IDs are equal, and a null ID never equals a non-null one.
    if (getServiceHandlerId() == null) {
      return (other.getServiceHandlerId() == null);
    }
    return getServiceHandlerId().equals(other.getServiceHandlerId());
  }

  public String getServiceHandlerId() {
    return _serviceHandlerId;
  }

  @Override
  public int hashCode() {
    // Kept consistent with equals by hashing the same ID.
    return getServiceHandlerId().hashCode();
  }

  @Override
  public String toString() {
    return getServiceHandlerId();
  }

}
