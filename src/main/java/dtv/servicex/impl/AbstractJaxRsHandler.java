/*
 * Builds a JAX-RS WebTarget for one configured service. It creates a Jersey client over the
 * default SSL context and registers the configured providers, basic authentication, gzip and a
 * Log4j2 logging filter. It then applies redirect, timeout and custom client properties and aims
 * the client at the endpoint from the service config plus an optional path. Settings come from
 * setters, and values left unset fall back to the ServiceConfig found through the config helper by
 * service ID. It can also persist a failed request as an IServiceRetry row for a later retry
 * handler.
 */
package dtv.servicex.impl;

import dtv.data2.IPersistenceDefaults;
import dtv.data2x.IDataServices;
import dtv.data2x.impl.req.PersistRequest;
import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.RetryServiceType;
import dtv.servicex.impl.config.req.ConfigHelper;
import dtv.servicex.impl.config.req.ServiceConfig;
import dtv.util.StringUtils;
import dtv.util.config.SystemPropertyConfigurationSource;
import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.DtvKeyStoreException;
import dtv.util.net.SslUtils;
import dtv.xst.dao.ctl.IServiceRetry;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Generic IServiceHandler implementation which encapsulates the details of how a JAX-RS client must be configured to call
 * a third-party service using client libraries. This ServiceHandler can then be configured with the specifics for both
 * the third-party URL, credentials, and caller-specific settings.
 */
public abstract class AbstractJaxRsHandler<REQ extends IServiceRequest, RESP extends IServiceResponse>
    extends AbstractServiceHandler<REQ, RESP> {

  /**
   * Logs under the WSLoggingHandler category rather than this class's name.
   */
  private static final Logger LOG = LogManager.getLogger(WSLoggingHandler.class);
  /**
   * Both defaults are in seconds and are multiplied by 1000 before use.
   */
  public static final int DEFAULT_CONNECT_TIMEOUT = 30;
  public static final int DEFAULT_READ_TIMEOUT = 30;

  private ConfigHelper _serviceConfigHelper;
  private List<Object> _extensionProviders = new ArrayList<>();
  private Map<String, Object> _clientProperties = new HashMap<>();
  private String _username;
  private String _password;
  private boolean _gzip;
  /**
   * When null, the timeout is read from the service config instead.
   */
  private Integer _connectTimeoutMillis;
  private Integer _readTimeoutMillis;
  private boolean _oAuth2;
  private boolean _followRedirects;
  private MediaType _acceptMediaType;
  private MediaType _requestMediaType;
  private String _servicePath;
  private boolean _httpPatch;
  private int _logMaxEntitySize;

  /**
   * Injected as an Optional, so queueForRetry fails inside its own try block if no data service is
   * bound.
   */
  @Inject
  private Optional<IDataServices> _dataServices;

  @Inject
  private Optional<IPersistenceDefaults> _persistenceDefaults;

  private boolean _logEntity;

  public MediaType getAcceptMediaType() {
    return _acceptMediaType;
  }

  public int getLogMaxEntitySize() {
    return _logMaxEntitySize;
  }

  /**
   * Resolves ${...} variables and decrypts on every call, so the stored field may hold a
   * placeholder or an encrypted value.
   */
  public String getPassword() {
    return resolveAndDecrypt(_password);
  }

  public MediaType getRequestMediaType() {
    return _requestMediaType;
  }

  public String getServicePath() {
    return _servicePath;
  }

  public String getUsername() {
    return resolveAndDecrypt(_username);
  }

  public boolean isGzip() {
    return _gzip;
  }

  public boolean isHttpPatch() {
    return _httpPatch;
  }

  public boolean isOAuth2() {
    return _oAuth2;
  }

  public void setAcceptMediaType(MediaType argMediaType) {
    _acceptMediaType = argMediaType;
  }

  /**
   * Replaces the whole map. These entries are applied after the built-in properties and so can
   * override them.
   */
  public void setClientProperties(Map<String, Object> argClientProperties) {
    _clientProperties = argClientProperties;
  }

  public void setConnectTimeoutMillis(Integer argConnectTimeoutMillis) {
    _connectTimeoutMillis = argConnectTimeoutMillis;
  }

  public void setExtensionProviders(List<Object> argExtensionProviders) {
    _extensionProviders = argExtensionProviders;
  }

  public void setFollowRedirects(boolean argFollowRedirects) {
    _followRedirects = argFollowRedirects;
  }

  public void setGzip(boolean argGzip) {
    _gzip = argGzip;
  }

  public void setHttpPatch(boolean argHttpPatch) {
    _httpPatch = argHttpPatch;
  }

  public void setLogEntity(boolean argLogEntity) {
    _logEntity = argLogEntity;
  }

  public void setLogMaxEntitySize(int argLogMaxEntitySize) {
    _logMaxEntitySize = argLogMaxEntitySize;
  }

  public void setOAuth2(boolean argOAuth2) {
    _oAuth2 = argOAuth2;
  }

  public void setPassword(String argPassword) {
    _password = argPassword;
  }

  public void setReadTimeoutMillis(Integer argReadTimeoutMillis) {
    _readTimeoutMillis = argReadTimeoutMillis;
  }

  public void setRequestMediaType(MediaType argRequestMediaType) {
    _requestMediaType = argRequestMediaType;
  }

  public void setServiceConfigHelper(ConfigHelper argServiceConfigHelper) {
    _serviceConfigHelper = argServiceConfigHelper;
  }

  public void setServicePath(String argServicePath) {
    _servicePath = argServicePath;
  }

  public void setUsername(String argUsername) {
    _username = argUsername;
  }

  /**
   * Creates the client to be used for the service call, enabling Jersey's HTTP method workaround for HTTP PATCH
   * if configured to do so.
   * @return The created JAX-RS Client instance.
   * @throws DtvKeyStoreException
   *             - Error building the client.
   * @throws KeyManagementException
   *             - Error initializing the SSL context.
   * @throws NoSuchAlgorithmException
   *             - Unsupported crypto operation.
   */
  protected Client buildClient() throws DtvKeyStoreException, KeyManagementException, NoSuchAlgorithmException {
    // The SSL context is fetched anew for each client built.
    SSLContext sslContext = SslUtils.getDefaultSSLContext();

    Client client = ClientBuilder.newBuilder().sslContext(sslContext).build();
    // Jersey's HttpUrlConnector cannot send PATCH directly, and this property makes it set the
    // method through its workaround.
    if (isHttpPatch()) {
      client = client.property(HttpUrlConnectorProvider.SET_METHOD_WORKAROUND, true);
    }
    return client;
  }

  protected WebTarget getBaseWebTarget() {
    try {
      Client client = buildClient();
      boolean authFilter = false;
      // authFilter is recomputed for each provider. A non-AuthorizationFilter provider is always
      // registered, and an AuthorizationFilter is registered only when OAuth2 is on.
      for (Object extensionProvider : _extensionProviders) {
        // Authorization filters are only registered when OAuth2 is enabled.
        authFilter = (extensionProvider instanceof AuthorizationFilter);
        if (!authFilter || (authFilter && isOAuth2())) {
          client = client.register(extensionProvider);
        }
      }
      String username = getUsername();
      String password = getPassword();
      // Basic authentication is added only when both resolved values are non-null. Empty strings
      // still count as present.
      if (username != null && password != null) {
        client.register(HttpAuthenticationFeature.basic(username, password));
      }
      if (isGzip()) {
        client.register(new GzipWriterInterceptor());
      }
      // The logger name is specific to each service, so wire logging can be tuned per service ID.
      Logger commLogger = LogManager.getLogger(WSLoggingHandler.class.getName() + "." + getServiceId());
      // A size cap applies only when entity logging is on and the cap is positive. Otherwise the
      // filter gets just the on/off flag.
      if (logEntity() && getLogMaxEntitySize() > 0) {
        client.register(new Log4j2LoggingFilter(commLogger, getLogMaxEntitySize()));
      } else {
        client.register(new Log4j2LoggingFilter(commLogger, logEntity()));
      }
      client.property(ClientProperties.FOLLOW_REDIRECTS, getFollowRedirects());
      client.property(ClientProperties.CONNECT_TIMEOUT, getConnectTimeoutMillis());
      client.property(ClientProperties.READ_TIMEOUT, getReadTimeoutMillis());
      // Custom properties come last, so a key such as the read timeout given here wins over the
      // computed value.
      for (Map.Entry<String, Object> entry : _clientProperties.entrySet()) {
        client.property(entry.getKey(), entry.getValue());
      }
      // An endpoint string that is not a valid URI raises URISyntaxException, which is handled
      // below.
      URI targetURI = new URI(getEndpointAddress());
      WebTarget webTarget = client.target(targetURI);
      if (getServicePath() != null) {
        webTarget = webTarget.path(getServicePath());
      }
      return webTarget;
    } catch (GeneralSecurityException gsEx) {
      LOG.error("Error getting an SSLContext!", gsEx);
      throw new RuntimeException(gsEx);
    } catch (URISyntaxException uriEx) {
      LOG.error("A target URI was configured for service ID " + getServiceId() + " that is not a valid URI.");
      throw new RuntimeException(uriEx);
    } catch (DtvKeyStoreException ex) {
      LOG.error("An error occurred while creating a ssl context");
      throw new RuntimeException(ex);
    }
  }

  protected String getEndpointAddress() {
    // System property substitution runs only if the address contains a '$'.
    String address = getServiceConfig().getParameterValue(ServiceConfig.PARAM_TARGET_URI).toString();
    if (address.indexOf('$') != -1) {
      address = StringUtils.replaceVariables(address, SystemPropertyConfigurationSource.getInstance().getProperties());
    }

    // Remove any extra // from the server address
    int idx = address.indexOf("://") + 3;
    while ((idx = address.indexOf("//", idx)) != -1) {
      address = address.substring(0, idx).concat(address.substring(idx + 1));
    }

    return address;
  }

  protected boolean getFollowRedirects() {
    return _followRedirects;
  }

  /**
   * Requires setServiceConfigHelper to have been called, and the lookup uses this handler's
   * service ID.
   */
  protected ServiceConfig getServiceConfig() {
    return _serviceConfigHelper.getRootConfig().getServiceConfig(getServiceId());
  }

  protected java.util.logging.Logger getServiceLogger() {
    return java.util.logging.Logger.getLogger(WSLoggingHandler.class.getName() + "." + getServiceId());
  }

  protected boolean logEntity() {
    return _logEntity;
  }

  /**
   * Any failure, including empty injected services, is logged and swallowed, so the caller cannot
   * tell whether the retry row was stored.
   */
  protected void queueForRetry(RetryServiceType argRetryServiceType, String argServiceRequest) {
    try {
      IDataServices dataServices = _dataServices.get();
      IServiceRetry serviceRetry = dataServices.create(IServiceRetry.class);
      IPersistenceDefaults persistenceDefaults = _persistenceDefaults.get();
      serviceRetry.setOrganizationId(persistenceDefaults.getOrganizationId());
      // The retail location ID is narrowed to an int for the retry record.
      serviceRetry.setRetailLocationId(persistenceDefaults.getRetailLocationId().intValue());
      serviceRetry.setWorkstationId(persistenceDefaults.getWorkstationId());
      serviceRetry.setServiceId(getServiceId());
      serviceRetry.setServiceType(argRetryServiceType.getServiceHandlerId());
      // Long.getLong returns null when the system property is missing or not a valid long.
      serviceRetry.setProcessingWorkstationId(Long.getLong("dtv.location.terminalNumber"));
      StringBuilder retryId = new StringBuilder();
      // The retry ID is the request text's hash code followed by "-" and the current time in
      // milliseconds. Two identical requests queued in the same millisecond therefore get the same
      // ID.
      retryId.append(argServiceRequest.hashCode());
      retryId.append("-");
      retryId.append(System.currentTimeMillis());
      serviceRetry.setRetryId(retryId.toString());
      Date entryDateTime = new Date();
      serviceRetry.setEntryDateTime(entryDateTime);
      // New entries start with zero retries, and the retry handler ID is stored separately as the
      // retry type.
      serviceRetry.setRetryCount(0);
      serviceRetry.setRequestData(argServiceRequest);
      serviceRetry.setContextInfo(null);
      serviceRetry.setRetryType(argRetryServiceType.getRetryServiceHandlerId());
      dataServices.persist(new PersistRequest<>(serviceRetry));
    } catch (Exception ex) {
      LOG.error(
          "An exception has been caught while attempting to submit a failed [" + getServiceId() +
              "] to the retry queue.",
          ex);
    }
  }

  private Integer getConnectTimeoutMillis() {
    // An explicit setter value is used as given, in milliseconds. Otherwise a config value of "45"
    // gives 45000 and a missing value gives 30000. A non-numeric config value throws
    // NumberFormatException.
    if (_connectTimeoutMillis != null) {
      return _connectTimeoutMillis;
    } else {
      Object cto = getServiceConfig().getParameterValue(ServiceConfig.PARAM_CONNECT_TIMEOUT);
      int connectTimeout = (cto != null ? Integer.parseInt(cto.toString()) : DEFAULT_CONNECT_TIMEOUT);
      return connectTimeout * 1000;
    }
  }

  private Integer getReadTimeoutMillis() {
    // Same rule as the connect timeout: a setter value is already in milliseconds, while a config
    // value or the default is in seconds and is multiplied by 1000.
    if (_readTimeoutMillis != null) {
      return _readTimeoutMillis;
    } else {
      Object rto = getServiceConfig().getParameterValue(ServiceConfig.PARAM_READ_TIMEOUT);
      int readTimeout = (rto != null ? Integer.parseInt(rto.toString()) : DEFAULT_READ_TIMEOUT);
      return readTimeout * 1000;
    }
  }

  private String resolveAndDecrypt(String argMaybeEncrypted) {
    String maybeEncrypted;
    // Only values that start with "${" get variable substitution, unlike the endpoint, which
    // checks for '$' anywhere. The result then goes through the "config" decrypter, which decrypts
    // it only if it is encrypted.
    if (null != argMaybeEncrypted &&
        argMaybeEncrypted.startsWith("${")) {
      maybeEncrypted = StringUtils.replaceVariables(
          argMaybeEncrypted,
          SystemPropertyConfigurationSource.getInstance().getProperties());
    } else {
      maybeEncrypted = argMaybeEncrypted;
    }

    return DtvDecrypter.getInstance("config").decryptIfEncrypted(maybeEncrypted);
  }
}
