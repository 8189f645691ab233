package dtv.servicex.impl.config.req;

import dtv.servicex.impl.config.ConfigConstants;
import dtv.util.IHasParameters;
import dtv.util.config.AbstractParentConfig;
import dtv.util.config.IConfigObject;
import dtv.util.config.IReflectionParameterCapable;
import dtv.util.config.MapConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The base configuration object for all services requiring a service ID.
 */
public class ServiceConfig extends AbstractParentConfig {

  /** The parameter used in wsdl request to obtain location information **/
  public static final String PARAM_WSDL_LOCATION = "WsdlLocation";

  /** The parameter denoting the external service target URI. */
  public static final String PARAM_TARGET_URI = "TargetUri";

  /** The parameter denoting the connect timeout for the request. */
  public static final String PARAM_CONNECT_TIMEOUT = "ConnectTimeout";

  /** The parameter denoting the receive request timeout. */
  public static final String PARAM_READ_TIMEOUT = "ReadTimeout";

  /** The parameter used for basic authentication username. */
  public static final String PARAM_USERNAME = "UserName";

  /** The parameter used for basic authentication password. */
  public static final String PARAM_PASSWORD = "PassWord";

  /** The parameter used for authentication */
  public static final String PARAM_AUTH = "Auth";

  /** The parameter used for the name of the auth token */
  public static final String PARAM_AUTH_TOKEN_NAME = "AuthTokenName";

  /** The parameter used for setting the auth token value in calls */
  public static final String AUTHORIZATION_HEADER = "Authorization";

  /**
   * The name of the service id.
   */
  public static final String SERVICE_ID = "oracle.retail.xstore.service.serviceId";

  /** The serial version uid. */
  private static final long serialVersionUID = 1L;

  /** The parameters tag. */
  private final static String PARAMETERS_TAG = "Parameters";

  private String _name;
  /**
   * Starts empty rather than null, so a lookup on a service with no Parameters entry returns null
   * instead of failing.
   */
  private Map<String, Object> _parameters = new HashMap<String, Object>();

  /**
   * Gets the name.
   *
   * @return the name.
   */
  public String getName() {
    return _name;
  }

  /**
   * Gets the parameters.
   *
   * @return the parameters.
   */
  public Map<String, Object> getParameters() {
    return _parameters;
  }

  /**
   * Gets a parameter value.
   *
   * @param argName The name of the parameter
   * @return The value of the parameter
   */
  public Object getParameterValue(String argName) {
    Map<String, Object> parameters = getParameters();
    return parameters.get(argName);
  }

  /**{@inheritDoc}*/
  @Override
  public void setConfigObject(String argKey, IConfigObject argValue) {
    // Tag names match case-insensitively. Keys other than Name, or a Parameters value that is not
    // a MapConfig, are ignored.
    if (ConfigConstants.NAME_TAG.equalsIgnoreCase(argKey)) {
      setName(argValue.toString());
    } else if (PARAMETERS_TAG.equalsIgnoreCase(argKey) && argValue instanceof MapConfig) {
      Map<String, Object> configValue = ((MapConfig)argValue).getParamValue();
      for (Map.Entry<String, Object> entry : configValue.entrySet()) {
        Object value = entry.getValue();
        // Reflection-capable wrappers are unwrapped so callers get the plain value. A repeated key
        // replaces the value stored earlier.
        if (value instanceof IReflectionParameterCapable) {
          value = ((IReflectionParameterCapable)value).getParamValue();
        }
        _parameters.put(entry.getKey(), value);
      }
    }

    // Runs for every key, including ignored ones, so the object is always marked clean after a
    // set.
    setClean();
  }

  /**
   * Sets the name.
   *
   * @param argName the name.
   */
  public void setName(String argName) {
    _name = argName;
  }

  /**
   * Adds the parameters to the parameterizable object.
   *
   * @param argParameterizable the parameterizable object.
   */
  protected void addParameters(IHasParameters argParameterizable) {
    // Copies every stored parameter into the target. The null check only matters if a subclass
    // overrides getParameters().
    if (getParameters() != null) {
      for (Map.Entry<String, Object> parameter : getParameters().entrySet()) {
        argParameterizable.setParameter( parameter.getKey(), parameter.getValue());
      }
    }
  }
}
