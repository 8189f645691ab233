/*
 * Request type exposing the file that FileUploadHandler sends and then checks by hash.
 */
package dtv.servicex.impl.upload;

import dtv.service.req.IServiceRequest;

import java.io.File;

public interface IFileUploadServiceRequest extends IServiceRequest { 

  File getFile();

}
