package dtv.util.protocol.data;

import java.util.Base64;

/**
 * A <code>data:</code> URL (RFC 2397) holding bytes in Base64. {@link Handler} opens such URLs.
 */
public final class DataUrl {

  private final String _mediaType;
  private final byte[] _data;

  private DataUrl(String argMediaType, byte[] argData) {
    _mediaType = argMediaType;
    _data = argData;
  }

  /**
   * Makes a data URL holding bytes.
   *
   * @param argData the bytes
   * @param argMediaType their media type, e.g. "application/wsdl+xml"
   * @return the data URL
   */
  public static DataUrl newDataUrlForBytes(byte[] argData, String argMediaType) {
    return new DataUrl(argMediaType, argData.clone());
  }

  /**
   * Gets the URL text.
   *
   * @return <code>data:TYPE;base64,DATA</code>
   */
  public String toExternalForm() {
    return "data:" + _mediaType + ";base64," + Base64.getEncoder().encodeToString(_data);
  }
}
