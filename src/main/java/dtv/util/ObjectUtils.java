package dtv.util;

/**
 * Object helpers.
 */
public final class ObjectUtils {

  private ObjectUtils() {}

  /**
   * Gets the class name of an object.
   *
   * @param argObject the object, may be null
   * @return its class name, or "null" for null
   */
  public static String getClassNameFromObject(Object argObject) {
    return (argObject == null) ? "null" : argObject.getClass().getName();
  }
}
