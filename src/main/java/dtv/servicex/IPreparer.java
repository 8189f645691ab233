package dtv.servicex;

import dtv.util.IHasParameterMap;

/**
 * Base interface for helper classes that are responsible for setting up an appropriate source and target object for mapping.  For example, when
 * adapting messages to send to a 3rd party system, the provided message may need to be wrapped in a "service-specific" messaging layer;
 * this additional wrapper, for example, would be contained within the "target" object.
 */
public interface IPreparer extends IHasParameterMap {

  /**
   * Returns the prepared source object.
   * @return The prepared source object.
   */
  Object getPreparedObject();

  /**
   * Returns the prepared target object.
   * @return The prepared target object.
   */
  Object getTargetObject();

  /**
   * Performs the actual preparation activity, accepting a model object which is then parsed with the underlying implementation to determine what
   * values belong within the "adaptation source" and "adaptation target" slots.
   * @param argCandidate The candidate value (which can be any object) for which the IPreparer will be asked to prepare an adaptation source / target meta-object.
   */
  void prepare(Object argCandidate);
}
