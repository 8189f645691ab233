package dtv.util.protocol.data;

import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Supplies the <code>data:</code> URL {@link Handler}; listed in
 * META-INF/services/java.net.spi.URLStreamHandlerProvider.
 */
public class DataUrlStreamHandlerProvider extends URLStreamHandlerProvider {

  /** {@inheritDoc} */
  @Override
  public URLStreamHandler createURLStreamHandler(String argProtocol) {
    return "data".equalsIgnoreCase(argProtocol) ? new Handler() : null;
  }
}
