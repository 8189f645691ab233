package dtv.util.protocol.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Base64;

/**
 * The stream handler of <code>data:</code> URLs holding Base64 data (as {@link DataUrl} writes
 * them); a connection yields the decoded bytes. {@link DataUrlStreamHandlerProvider} registers it.
 */
public class Handler extends URLStreamHandler {

  /** {@inheritDoc} */
  @Override
  protected URLConnection openConnection(URL argUrl) throws IOException {
    return new DataUrlConnection(argUrl);
  }

  /**
   * Takes everything after <code>data:</code> as the path, so the media type and data are kept as
   * written.
   */
  @Override
  protected void parseURL(URL argUrl, String argSpec, int argStart, int argLimit) {
    setURL(argUrl, argUrl.getProtocol(), null, -1, null, null, argSpec.substring(argStart, argLimit), null, null);
  }

  /** A connection over the decoded data of a <code>data:</code> URL. */
  private static class DataUrlConnection extends URLConnection {

    DataUrlConnection(URL argUrl) {
      super(argUrl);
    }

    @Override
    public void connect() {
      connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      String path = getURL().getPath();
      int comma = path.indexOf(',');
      if ((comma < 0) || !path.substring(0, comma).endsWith(";base64")) {
        throw new IOException("Not a base64 data URL");
      }
      try {
        return new ByteArrayInputStream(Base64.getDecoder().decode(path.substring(comma + 1)));
      } catch (IllegalArgumentException ex) {
        throw new IOException("Bad base64 data in a data URL", ex);
      }
    }
  }
}
