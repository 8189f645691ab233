package dtv.util;

import java.util.Map;

/**
 * An object that accepts named parameters one at a time or as a whole map.
 */
public interface IHasParameterMap extends IHasParameters {

  /**
   * Sets every parameter of the map on this object.
   *
   * @param argParameters the parameters by name
   */
  void setParameters(Map<String, Object> argParameters);
}
