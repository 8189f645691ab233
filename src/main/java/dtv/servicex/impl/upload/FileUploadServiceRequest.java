/*
 * Holds the file given at construction and returns it from getFile for the upload handler.
 */
package dtv.servicex.impl.upload;

import java.io.File;

public class FileUploadServiceRequest implements IFileUploadServiceRequest {
  
  private File _file;

  public FileUploadServiceRequest(File argFile) {
    _file = argFile;
  }

  @Override
  public File getFile() {
    return _file;
  }

}
