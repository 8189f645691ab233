package dtv.servicex;

import dtv.util.IHasParameterMap;

/**
 * Base interface for all adapter-like classes which are responsible for mapping the properties of a model object (where: "model object" being any
 * entity class) to another model object (which may or may not be another entity).  Most implementations of the
 * interface will be framework / SOAP specific, but for cases where a "plain old simple" data-type is present on both the source and target sides
 * of the mapping exercise, simple adapters can be written to "bridge the gap" of a name difference.
 */
public interface IAdapter extends IHasParameterMap {

  /**
   * Performs the actual mapping with the supplied source object into the supplied target object.
   * @param argSource The source of the mapping.
   * @param argTarget The mapping destination.
   */
  void adapt(Object argSource, Object argTarget);
}
