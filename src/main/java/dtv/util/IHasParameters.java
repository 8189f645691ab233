package dtv.util;

/**
 * An object that accepts named parameters one at a time.
 */
public interface IHasParameters {

  /**
   * Sets a parameter on this object.
   *
   * @param argName the name of the parameter
   * @param argValue the value of the parameter
   */
  void setParameter(String argName, Object argValue);
}
