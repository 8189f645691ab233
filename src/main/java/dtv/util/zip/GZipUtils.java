package dtv.util.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GZIP helpers.
 */
public final class GZipUtils {

  private static final Logger LOG = LogManager.getLogger(GZipUtils.class);

  private GZipUtils() {}

  /**
   * Tells whether bytes start with the GZIP magic number.
   *
   * @param argData the bytes, may be null
   * @return true when they start with 0x1f 0x8b
   */
  public static boolean isCompressed(byte[] argData) {
    return (argData != null) && (argData.length >= 2) && (argData[0] == (byte)GZIPInputStream.GZIP_MAGIC)
        && (argData[1] == (byte)(GZIPInputStream.GZIP_MAGIC >> 8));
  }

  /**
   * Inflates bytes when they are GZIP data.
   *
   * @param argData the bytes
   * @return the inflated bytes, or the bytes themselves when they are not compressed
   * @throws IOException when the GZIP data is corrupt or cut off
   */
  public static byte[] unzipIfCompressed(byte[] argData) throws IOException {
    if (!isCompressed(argData)) {
      return argData;
    }
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(argData))) {
      return in.readAllBytes();
    }
  }

  /**
   * Inflates bytes when they are GZIP data, without failing: corrupt or cut-off data gives what was
   * inflated before the fault.
   *
   * @param argData the bytes
   * @return the inflated bytes, or the bytes themselves when they are not compressed
   */
  public static byte[] unzipSafeIfCompressed(byte[] argData) {
    if (!isCompressed(argData)) {
      return argData;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(argData))) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException ex) {
      // EOFException for data cut off
      LOG.debug("GZIP data ended early: {}", ex.toString());
    }
    return out.toByteArray();
  }
}
