/*
 * Uploads files from a temp folder through FileUploadHandler beans of FileUploadHandlerTest.xml to
 * an UploadServer on a local port, whose port goes into upload.port before the context is created.
 * The tests check the chunking through the handler's INFO log and the bytes the server stored.
 * They also check that a hash mismatch and an HTTP error status each end in an exception.
 */
package dtv.servicex.impl.upload;

import static org.apache.commons.codec.digest.DigestUtils.sha512Hex;
import static org.junit.jupiter.api.Assertions.*;

import dtv.service.NotFoundException;
import dtv.service.ServiceException;
import dtv.servicex.ServiceType;
import dtv.stubs.UploadServer;
import dtv.test.LogCapture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class FileUploadHandlerTest {

  static UploadServer server;
  static ClassPathXmlApplicationContext context;
  @TempDir
  static Path dir;

  @BeforeAll
  static void start() throws Exception {
    server = new UploadServer();
    System.setProperty("upload.port", String.valueOf(server.getPort()));
    context = new ClassPathXmlApplicationContext("FileUploadHandlerTest.xml");
  }

  @AfterAll
  static void stop() {
    context.close();
    server.close();
  }

  static byte[] write(String argName, int argLength) throws Exception {
    byte[] data = new byte[argLength];
    // Seeding with the length makes the file content the same on every run.
    new Random(argLength).nextBytes(data);
    Files.write(dir.resolve(argName), data);
    return data;
  }

  static void upload(String argHandlerId, String argName) {
    context.getBean(argHandlerId, FileUploadHandler.class).handleService(
        new FileUploadServiceRequest(dir.resolve(argName).toFile()), new ServiceType<>(argHandlerId));
  }

  @Test
  void filesOfSeveralChunksAndOfNoneArriveWhole() throws Exception {
    byte[] data = write("whole.bin", 2500);
    try (LogCapture log = LogCapture.attach(FileUploadHandler.class.getName(), Level.INFO)) {
      upload("FILE_UPLOAD", "whole.bin");
      // 2500 bytes go in 1000-byte chunks with inclusive ranges: 0-999, 1000-1999, then the last
      // 500 as 2000-2499.
      assertEquals(List.of("read[1000],Content-Range:bytes 0-999/2500",
          "read[1000],Content-Range:bytes 1000-1999/2500",
          "read[500],Content-Range:bytes 2000-2499/2500"), log.getMessages());
    }
    assertArrayEquals(data, server.getFiles().get("whole.bin"));
    write("empty.bin", 0);
    // A zero-length file still has to arrive, as an empty entry on the server.
    upload("FILE_UPLOAD", "empty.bin");
    assertArrayEquals(new byte[0], server.getFiles().get("empty.bin"));
  }

  @Test
  void differingServerBytesAndErrorStatusFailTheCall() throws Exception {
    // The server still holds the tail of an older, longer file of that name.
    byte[] data = write("stale.bin", 1500);
    // The 1500 new bytes leave 2000 stored bytes, so the server's hash differs from the local one.
    server.getFiles().put("stale.bin", new byte[2000]);
    ServiceException ex = assertThrows(ServiceException.class, () -> upload("FILE_UPLOAD", "stale.bin"));
    // The cause carries both SHA-512 hex digests: the local file's and that of the bytes the
    // server holds.
    assertEquals("hash mismatch expected='" + sha512Hex(data) + "', actual='"
        + sha512Hex(server.getFiles().get("stale.bin")) + "'", ex.getCause().getMessage());

    write("moved.bin", 10);
    // The FILE_UPLOAD_MOVED handler gets a 404, which arrives as NotFoundException with the status
    // text and code in its message.
    ex = assertThrows(NotFoundException.class, () -> upload("FILE_UPLOAD_MOVED", "moved.bin"));
    assertEquals("Not Found (Error code: 404)", ex.getMessage());
  }
}
