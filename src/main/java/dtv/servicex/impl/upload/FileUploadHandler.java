/*
 * Uploads a file as a series of PUT requests, one per buffer-sized chunk, each carrying a
 * Content-Range header and addressed by the file's name under the base web target. handleService
 * feeds every chunk into a SHA-512 digest as it is read. Once all chunks are sent, it GETs
 * "<name>/hash" and reads the body through getContent. If the server's hash string differs from
 * the local hex digest, it fails with an IOException. ServiceExceptions pass through unchanged;
 * any other failure goes through translateException.
 */
package dtv.servicex.impl.upload;

import dtv.service.ServiceException;
import dtv.service.req.IServiceResponse;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.AbstractJaxRsHandler;
import dtv.servicex.impl.req.ServiceResponse;
import dtv.util.FileUtils;
import dtv.util.ObjectUtils;
import dtv.util.net.ContentRange;
import dtv.util.zip.GZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUploadHandler extends
        AbstractJaxRsHandler<IFileUploadServiceRequest, IServiceResponse> {
  
  private static final Logger LOG = LogManager.getLogger();

  private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

  /**
   * Returns an empty string when the response reports a zero length, when the entity is not an
   * InputStream, or when copying fails; the failure is only logged.
   */
  private static String getContent(Response argRawResponse) {
    String content = "";
    if (argRawResponse.getLength() != 0) {
      Object entity = argRawResponse.getEntity();

      if (entity instanceof InputStream) {
        // length is -1 when the response carries no Content-Length
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(argRawResponse.getLength(), 0))) {
          IOUtils.copy((InputStream) entity, bos);
          // The bytes go through GZipUtils.unzipIfCompressed before UTF-8 decoding.
          content = new String(GZipUtils.unzipIfCompressed(bos.toByteArray()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
          LOG.catching(ex);
        }
      } else {
        LOG.warn("unexpected entity " + ObjectUtils.getClassNameFromObject(entity));
      }
    }
    return content;
  }

  /**
   * Sets both the chunk size and the buffer that each handleService call allocates.
   */
  private int _bufferSize = DEFAULT_BUFFER_SIZE;

  public int getBufferSize() {
    return _bufferSize;
  }

  @Override
  public IServiceResponse handleService(IFileUploadServiceRequest argServiceRequest,
      ServiceType<IFileUploadServiceRequest, IServiceResponse> argServiceType) {
    File file = argServiceRequest.getFile();
    byte[] buffer = new byte[getBufferSize()];
    MessageDigest sha512 = DigestUtils.getSha512Digest();
    long totalLength = file.length();
    ContentRange range = new ContentRange().setLength(totalLength);
    try (InputStream in = FileUtils.getInputStream(file)) {
      Invocation.Builder request = getBaseWebTarget().path(file.getName()).request();
      long totalRead = 0;
      // Runs until the bytes sent reach the file length taken before reading; each pass sends one
      // chunk, and an empty file sends one empty chunk (bytes 0--1/0).
      do {
        // At end of stream read returns -1; clamping to 0 makes that pass send an empty chunk
        // rather than use a negative length.
        int read = Math.max(in.read(buffer), 0);
        sha512.update(buffer, 0, read);

        long start = totalRead;
        totalRead += read;
        // The end is inclusive: with a 1 MiB buffer and a full read, the first chunk is 0-1048575
        // and totalRead becomes 1048576.
        long end = totalRead - 1;
        range = range.setStartAndEnd(start, end);

        LOG.info("read[" + read + "]," + "Content-Range:" + range);
        // The builder is reused across passes, so a null value first drops the previous
        // Content-Range and each PUT carries only its own range.
        Response rawResponsePart = request
            .header("Content-Range", null)
            .header("Content-Range", range.toString())
            .put(Entity
                .entity(new ByteArrayInputStream(buffer, 0, read), MediaType.APPLICATION_OCTET_STREAM_TYPE));

        try {
          checkForExceptions(rawResponsePart);
        } finally {
          // Closing in finally releases the response even when checkForExceptions throws.
          rawResponsePart.close();
        }
      } while (totalRead < totalLength);
      // following code just verifies that the content sent up matches the content received
      String hash;
      Response rawResponse = getBaseWebTarget().path(file.getName() + "/hash")
          .request().get();
      try {
        checkForExceptions(rawResponse);
        hash = getContent(rawResponse);
      } finally {
        rawResponse.close();
      }

      // The comparison is case-sensitive, and Hex.encodeHexString produces lowercase hex.
      String expected = Hex.encodeHexString(sha512.digest());
      if (!expected.equals(hash)) {
        throw new IOException("hash mismatch expected='" + expected + "', actual='" + hash + "'");
      }
      LOG.debug(() -> "hash match actual='" + hash + "'");
    } catch (ServiceException ex) {
      throw ex;
    } catch (Exception ex) {
      throw LOG.throwing(translateException(ex));
    }

    return new ServiceResponse();
  }

  public void setBufferSize(int argBufferSize) {
    _bufferSize = argBufferSize;
  }

}
