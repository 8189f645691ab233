package dtv.util.config;

/**
 * A configuration object that stands for a plain value.
 *
 * @param <T> the type of the value
 */
public interface IReflectionParameterCapable<T> {

  /**
   * Gets the plain value this configuration object stands for.
   *
   * @return the value
   */
  T getParamValue();
}
