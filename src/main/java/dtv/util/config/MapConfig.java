package dtv.util.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration object built from an element whose children have no class of their own: each
 * child configuration object by its tag name, in document order. A repeated tag replaces the
 * earlier child.
 */
public class MapConfig extends AbstractParentConfig implements IReflectionParameterCapable<Map<String, Object>> {

  private static final long serialVersionUID = 1L;

  private final Map<String, Object> _values = new LinkedHashMap<>();

  /**
   * Gets the child configuration objects by tag name.
   *
   * @return the children, live
   */
  @Override
  public Map<String, Object> getParamValue() {
    return _values;
  }

  /** {@inheritDoc} */
  @Override
  public void setConfigObject(String argKey, IConfigObject argValue) {
    _values.put(argKey, argValue);
    setClean();
  }
}
