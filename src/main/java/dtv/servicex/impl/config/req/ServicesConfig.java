package dtv.servicex.impl.config.req;

import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This class houses the configuration of the services defined.
 */
public class ServicesConfig extends AbstractParentConfig {
  /** The serial version uid. */
  private static final long serialVersionUID = 1L;

  /** The service configuration mapped by name. */
  private final Map<String, ServiceConfig> _serviceConfigMap = new HashMap<String, ServiceConfig>();

  /**
   * Gets the service configuration by name.
   *
   * @param argServiceId the name of the service.
   * @return the configuration.
   */
  public ServiceConfig getServiceConfig(String argServiceId) {
    // Returns null for an unknown service ID.
    return _serviceConfigMap.get(argServiceId);
  }

  /**{@inheritDoc}*/
  @Override
  public void setConfigObject(String argKey, IConfigObject argValue) {
    if (argValue instanceof ServiceConfig) {
      ServiceConfig serviceConfig = (ServiceConfig)argValue;
      // Keyed by the service's Name. A later service with the same name replaces the earlier one,
      // and a service with no name is stored under null.
      _serviceConfigMap.put(serviceConfig.getName(), serviceConfig);
    }

    setClean();
  }
}
