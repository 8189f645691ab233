package dtv.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public final class FileUtils {

  private FileUtils() {}

  /**
   * Opens a file for reading.
   *
   * @param argFile the file
   * @return a stream over its bytes; the caller closes it
   * @throws IOException when the file cannot be opened
   */
  public static InputStream getInputStream(File argFile) throws IOException {
    return new FileInputStream(argFile);
  }
}
