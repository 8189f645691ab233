package dtv.util.net;

/**
 * The value of a <code>Content-Range</code> header: <code>bytes START-END/LENGTH</code>, the end
 * inclusive.
 */
public class ContentRange {

  private long _start;
  private long _end;
  private long _length;

  /**
   * Sets the total length of the content.
   *
   * @param argLength the length in bytes
   * @return this range
   */
  public ContentRange setLength(long argLength) {
    _length = argLength;
    return this;
  }

  /**
   * Sets the first and last byte of the range.
   *
   * @param argStart the offset of the first byte
   * @param argEnd the offset of the last byte (inclusive)
   * @return this range
   */
  public ContentRange setStartAndEnd(long argStart, long argEnd) {
    _start = argStart;
    _end = argEnd;
    return this;
  }

  /**
   * Gets the header value.
   *
   * @return <code>bytes START-END/LENGTH</code>
   */
  @Override
  public String toString() {
    return "bytes " + _start + "-" + _end + "/" + _length;
  }
}
