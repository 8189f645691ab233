package dtv.util.config;

import java.util.Properties;

/**
 * The system properties as a source of configuration values.
 */
public final class SystemPropertyConfigurationSource {

  private static final SystemPropertyConfigurationSource INSTANCE = new SystemPropertyConfigurationSource();

  private SystemPropertyConfigurationSource() {}

  /**
   * Gets the instance.
   *
   * @return the instance
   */
  public static SystemPropertyConfigurationSource getInstance() {
    return INSTANCE;
  }

  /**
   * Gets the configuration values.
   *
   * @return the system properties (live)
   */
  public Properties getProperties() {
    return System.getProperties();
  }
}
