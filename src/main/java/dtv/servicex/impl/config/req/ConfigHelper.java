package dtv.servicex.impl.config.req;

/**
 * The config loader for the service file.
 */
public class ConfigHelper extends dtv.util.config.ConfigHelper<ServicesConfig> {
  @Override
  protected String getConfigFileName() {
    // Base name of the configuration file that is loaded into ServicesConfig.
    return "ServiceHandlers";
  }
}
