package dtv.servicex;

import dtv.util.IHasParameterMap;

/**
 * Base interface for all classes which are responsible for transforming
 * an adaptation result into another object.
 */
public interface ITransformer extends IHasParameterMap {

  /**
   * Transforms the supplied object into the appropriate
   * payload for the service being called.
   *
   * @param argMetadata the Object to be transformed.
   * @return The transformed object.
   */
  Object transform(Object argMetadata);

}
