package dtv.servicex.impl.config;

/**
 * The constants used by the service configuration framework.
 */
public class ConfigConstants {
  /**
   * The configuration tag denoting a class.
   */
  public final static String CLASS_TAG = "Class";

  /**
   * The configuration tag denoting an object name.
   */
  public final static String NAME_TAG = "Name";
}
