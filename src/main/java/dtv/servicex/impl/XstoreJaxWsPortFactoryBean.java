package dtv.servicex.impl;

import dtv.service.ServiceException;
import dtv.servicex.impl.config.req.ConfigHelper;
import dtv.servicex.impl.config.req.ServiceConfig;
import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.DtvKeyStoreException;
import dtv.util.crypto.EncString;
import dtv.util.crypto.IDtvDecrypter;
import dtv.util.crypto.SecretKeyCipherStoreException;
import dtv.util.net.SslUtils;
import dtv.util.password.BasicAuthCredentials;
import dtv.util.protocol.data.DataUrl;
import dtv.util.security.ICredentialProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.remoting.jaxws.JaxWsPortProxyFactoryBean;

/**
 * Subclass of the JaxWsPortProxyFactoryBean with DTV-specific operations. This is intended to be instantiated in a Spring context for creation of
 * JAX-WS ports.
 *
 *
 */
public class XstoreJaxWsPortFactoryBean extends JaxWsPortProxyFactoryBean {

    private static final Logger LOG = LogManager.getLogger(XstoreJaxWsPortFactoryBean.class);

    /**
     * Property names of the JAX-WS request context. Their values are in milliseconds.
     */
    private static final String CONNECT_TIMEOUT_PROP = "com.sun.xml.ws.connect.timeout";
    private static final String READ_TIMEOUT_PROP = "com.sun.xml.ws.request.timeout";

    /**
     * Defaults are in seconds and are multiplied by 1000 in prepare.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30;
    private static final int DEFAULT_READ_TIMEOUT = 30;

    private ConfigHelper _serviceConfigHelper;
    private ServiceCredentialProvider _serviceCredentialProvider;
    private String _serviceId;
    private boolean _removeWsdlForEndpoint = false;
    private boolean _isStandardBasicAuth = true;

    /**
     * Returns the password to use in basic auth, if applicable.
     *
     * @return The decrypted password.
     */
    public String getPassword() {
        // Returns null when basic auth is off or no credentials are configured. retrieveWsdl then
        // sends no Authorization header.
        if (isStandardBasicAuth()) {
            ICredentialProvider.ServiceCredentials credentials = _serviceCredentialProvider.getCredentials(_serviceId);
            if (credentials != null) {
                return decrypt(credentials.getPassword());
            }

            LOG.error("Unable to find credentials. Please configure credentials for the service " + _serviceId);
            return null;
        }

        return null;
    }

    /**
     * Returns the username to use in basic auth, if applicable.
     *
     * @return The decrypted username.
     */
    public String getUsername() {
        if (isStandardBasicAuth()) {
            ICredentialProvider.ServiceCredentials credentials = _serviceCredentialProvider.getCredentials(_serviceId);
            if (credentials != null) {
                return decrypt(credentials.getUserName());
            }

            LOG.error("Unable to find credentials. Please configure credentials for the service " + _serviceId);
            return null;
        }

        return null;
    }

    /**
     * Returns if we expect proper basic authentication. If not, no username or password is provided.
     *
     * @return Whether or not this uses standard basic authentication.
     */
    public boolean isStandardBasicAuth() {
        return this._isStandardBasicAuth;
    }

    /**
     * Override of prepare() to handle configuration of the service proxy.
     */
    @Override
    public void prepare() {
        LOG.debug("Beginning prepare for service [" + _serviceId + "].");

        // These lookups sit outside the try, so a missing WsdlLocation or a non-numeric timeout
        // throws out of prepare.
        ServiceConfig serviceConfig = this._serviceConfigHelper.getRootConfig().getServiceConfig(_serviceId);
        String wsdlLocation = serviceConfig.getParameterValue(ServiceConfig.PARAM_WSDL_LOCATION).toString();
        Object cto = serviceConfig.getParameterValue(ServiceConfig.PARAM_CONNECT_TIMEOUT);
        Object rto = serviceConfig.getParameterValue(ServiceConfig.PARAM_READ_TIMEOUT);
        // Config values are in seconds, e.g. "45" becomes 45000 ms. Values above 2147483 seconds
        // overflow int.
        int connectTimeout = (cto != null) ? Integer.parseInt(cto.toString()) : DEFAULT_CONNECT_TIMEOUT;
        int readTimeout = (rto != null) ? Integer.parseInt(rto.toString()) : DEFAULT_READ_TIMEOUT;
        Integer connectTimeoutMilliSeconds = connectTimeout * 1000;
        Integer readTimeoutMilliSeconds = readTimeout * 1000;

        try {
            // The same socket factory is used to fetch the WSDL and, through the custom property,
            // for the service calls.
            SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
            // The proxy reads the WSDL from the returned data URL, not from the remote location.
            URL wsdlUrl = retrieveWsdl(wsdlLocation, sslSocketFactory, connectTimeoutMilliSeconds, readTimeoutMilliSeconds);

            setWsdlDocumentUrl(wsdlUrl);
            if (this._removeWsdlForEndpoint) {
                setEndpointAddress(wsdlLocation.substring(0, wsdlLocation.toLowerCase(Locale.ROOT).indexOf("?wsdl")));
            } else {
                setEndpointAddress(wsdlLocation);
            }

            // Set the service ID as a custom property for identification purposes in the client handler.
            addCustomProperty(ServiceConfig.SERVICE_ID, _serviceId);
            addCustomProperty(CONNECT_TIMEOUT_PROP, connectTimeoutMilliSeconds);
            addCustomProperty(READ_TIMEOUT_PROP, readTimeoutMilliSeconds);
            addCustomProperty("com.sun.xml.ws.transport.https.client.SSLSocketFactory", sslSocketFactory);
        } catch (Exception ex) {
            // Failures are only logged. super.prepare still runs, without the WSDL URL or any
            // properties not yet set.
            LOG.error("An error occurred preparing the service port for use.", ex);
        }

        // Runs after the properties above are set, so the proxy it builds uses them.
        super.prepare();
        LOG.debug("Completed prepare for service [" + _serviceId + "].");
    }

    /**
     * Setter for whether or not the WSDL URL should have ?wsdl removed from it.
     *
     * @param argRemove Whether or not to remove it, true = yes.
     */
    public void setRemoveWsdlForEndpoint(boolean argRemove) {
        this._removeWsdlForEndpoint = argRemove;
    }

    /**
     * The service configuration helper to locate and read configuration info from.
     *
     * @param argServiceConfigHelper A configuration helper.
     */
    public void setServiceConfigHelper(ConfigHelper argServiceConfigHelper) {
        this._serviceConfigHelper = argServiceConfigHelper;
    }

    /**
     * Sets the service credential provider.
     *
     * @param argCredentialProvider A credential provider.
     */
    public void setServiceCredentialProvider(ServiceCredentialProvider argCredentialProvider) {
        this._serviceCredentialProvider = argCredentialProvider;
    }

    /**
     * The service identifier associated with this factory. Can be used to identify ourself later.
     *
     * @param argServiceId The service identifier.
     */
    public void setServiceId(String argServiceId) {
        this._serviceId = argServiceId;
    }

    /**
     * Setter for whether or not this bean is supposed to use standard basic authentication.
     *
     * @param argIsStandardBasicAuth Whether or not to use basic authentication.
     */
    public void setStandardBasicAuth(boolean argIsStandardBasicAuth) {
        this._isStandardBasicAuth = argIsStandardBasicAuth;
    }

    /**
     * Returns the socket factory used for SSL connections.
     *
     * @return A socket factory.
     * @throws KeyManagementException If the SSL context could not be created.
     * @throws NoSuchAlgorithmException If no algorithm is supported.
     * @throws DtvKeyStoreException If no key store could be found.
     */
    protected SSLSocketFactory getSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, DtvKeyStoreException {
        return SslUtils.getSSLSocketFactory();
    }

    /**
     * Uses the "config" decrypter. Values that are not encrypted come back unchanged.
     */
    private String decrypt(String argMaybeEncrypted) {
        IDtvDecrypter decrypter = DtvDecrypter.getInstance("config");
        return decrypter.decryptIfEncrypted(argMaybeEncrypted);
    }

    /**
     * Retrieves the WSDL and holds it in a data URL for this proxy to perform operations with. This uses basic auth if credentials were provided.
     *
     * @param argWsdlLocation The WSDL location.
     * @param argSocketFactory A properly configured socket factory, for making SSL connections.
     * @param argConnectTimeout The connection timeout in milliseconds.
     * @param argReadTimeout The read timeout in milliseconds.
     * @return A data URL holding the WSDL contents.
     */
    private URL retrieveWsdl(String argWsdlLocation, SSLSocketFactory argSocketFactory, int argConnectTimeout, int argReadTimeout) {
        try {
            LOG.debug("Retrieving WSDL for service [" + _serviceId + "] from URL [" + argWsdlLocation + "].");

            URL url = new URL(argWsdlLocation);
            URLConnection con = url.openConnection();
            String username = getUsername();
            EncString password = EncString.valueOf(getPassword());

            // The header is sent only when both a username and a non-empty password are present.
            if ((username != null) && !EncString.isEmpty(password)) {
                con.setRequestProperty("Authorization", BasicAuthCredentials.encodeBasicCredentialsHeader(username, password, StandardCharsets.UTF_8));
            }

            // The socket factory applies only to HTTPS connections. Plain HTTP connections ignore
            // it.
            if (con instanceof HttpsURLConnection) {
                HttpsURLConnection httpsCon = (HttpsURLConnection)con;
                httpsCon.setSSLSocketFactory(argSocketFactory);
            }

            // Both timeouts are in milliseconds.
            con.setConnectTimeout(argConnectTimeout);
            con.setReadTimeout(argReadTimeout);

            // The whole WSDL is read into memory. The stream is closed even on failure.
            try (InputStream stream = con.getInputStream()) {
                byte[] wsdlContents = IOUtils.toByteArray(stream);
                DataUrl dataUrl = DataUrl.newDataUrlForBytes(wsdlContents, "application/wsdl+xml");
                return new URL(null, dataUrl.toExternalForm());
            }
        } catch (MalformedURLException ex) {
            LOG.error("The WSDL location specified for the Locate services definition is a malformed URL ["
                    + argWsdlLocation + "]. The service [" + _serviceId
                    + "] will not be available until this problem has been corrected.",
                    ex);
            // Every failure is wrapped in ServiceException, which prepare catches and logs.
            throw new ServiceException(ex);
        } catch (SecretKeyCipherStoreException ex) {
            LOG.error("Error processing authentication credentials.");
            throw new ServiceException(ex);
        } catch (IOException ex) {
            LOG.error("Error retrieving the WSDL for the web service [" + _serviceId + "].", ex);
            throw new ServiceException(ex);
        }
    }

}
