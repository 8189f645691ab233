package dtv.servicex;

import dtv.service.req.IServiceRequest;
import dtv.util.IHasParameterMap;

/**
 * Interface for helper classes that are responsible for "decorating" additional metadata onto an adaptation target object.  This metadata could
 * be, for example, SOAP headers.
 */
public interface IDecorator extends IHasParameterMap {

  /**
   * Adds additional metadata to the supplied target object.
   * @param argTarget The target object to be decorated.
   * @param argRequest The request object, which can be used in resolving context-specific metadata.
   * @return The (decorated) target object.
   */
  Object decorate(Object argTarget, IServiceRequest argRequest);
}
