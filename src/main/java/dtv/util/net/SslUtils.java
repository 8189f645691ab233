package dtv.util.net;

import dtv.util.crypto.DtvKeyStoreException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS helpers.
 */
public final class SslUtils {

  private SslUtils() {}

  /**
   * Makes a TLS context with the JVM's default key and trust managers, read from the
   * <code>javax.net.ssl.*</code> system properties as they stand now.
   *
   * @return the context
   * @throws KeyManagementException when the context cannot be initialized
   * @throws NoSuchAlgorithmException when TLS or the default key manager algorithm is missing
   * @throws DtvKeyStoreException when the key store that <code>javax.net.ssl.keyStore</code> names
   *         cannot be read
   */
  public static SSLContext getDefaultSSLContext()
      throws KeyManagementException, NoSuchAlgorithmException, DtvKeyStoreException {
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers select the default trust store (javax.net.ssl.trustStore or cacerts).
    context.init(getDefaultKeyManagers(), null, null);
    return context;
  }

  /**
   * Gets the socket factory of {@link #getDefaultSSLContext()}.
   *
   * @return the socket factory
   * @throws KeyManagementException when the context cannot be initialized
   * @throws NoSuchAlgorithmException when TLS or the default key manager algorithm is missing
   * @throws DtvKeyStoreException when the key store cannot be read
   */
  public static SSLSocketFactory getSSLSocketFactory()
      throws KeyManagementException, NoSuchAlgorithmException, DtvKeyStoreException {
    return getDefaultSSLContext().getSocketFactory();
  }

  private static KeyManager[] getDefaultKeyManagers() throws NoSuchAlgorithmException, DtvKeyStoreException {
    String location = System.getProperty("javax.net.ssl.keyStore");
    if (location == null) {
      // no client key
      return null;
    }
    char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
    try (InputStream in = new FileInputStream(location)) {
      KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
      keyStore.load(in, password);
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keyStore, password);
      return factory.getKeyManagers();
    } catch (IOException | KeyStoreException | CertificateException | UnrecoverableKeyException ex) {
      throw new DtvKeyStoreException("Key store " + location + " could not be read", ex);
    }
  }
}
