package dtv.util.config;

/**
 * A configuration object built from an element holding text.
 */
public class StringConfig implements IConfigObject, IReflectionParameterCapable<String> {

  private static final long serialVersionUID = 1L;

  private final String _value;

  /**
   * Constructor.
   *
   * @param argValue the text
   */
  public StringConfig(String argValue) {
    _value = argValue;
  }

  /**
   * Gets the text.
   *
   * @return the text
   */
  @Override
  public String getParamValue() {
    return _value;
  }

  /**
   * Gets the text.
   *
   * @return the text
   */
  @Override
  public String toString() {
    return _value;
  }
}
