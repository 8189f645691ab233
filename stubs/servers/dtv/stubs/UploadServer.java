/*
 * Stand-in for the file upload server (the service FileUploadHandler calls): a JDK HttpServer on
 * 127.0.0.1 that holds each uploaded file in memory.
 */
package dtv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Serves, under /upload: PUT {name} with Content-Range "bytes S-E/L", which writes the body (E - S
 * + 1 bytes, else 400; none for an empty file's "bytes 0--1/0") at offset S of the bytes held for
 * that name; GET {name}/hash, the lower-case hex SHA-512 of the bytes held (404 when none).
 */
public class UploadServer implements AutoCloseable {

  private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(-?\\d+)/\\d+");

  private final HttpServer _server;
  private final Map<String, byte[]> _files = new ConcurrentHashMap<>();

  /**
   * Starts the server on a free port of 127.0.0.1, holding no files.
   */
  public UploadServer() throws IOException {
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    _server.createContext("/upload/", this::handle);
    _server.start();
  }

  /**
   * @return the port the server listens on
   */
  public int getPort() {
    return _server.getAddress().getPort();
  }

  /**
   * @return the bytes held by file name, live: a test may change what the server holds
   */
  public Map<String, byte[]> getFiles() {
    return _files;
  }

  /**
   * Stops the server.
   */
  @Override
  public void close() {
    _server.stop(0);
  }

  private void handle(HttpExchange argExchange) throws IOException {
    String method = argExchange.getRequestMethod();
    String name = argExchange.getRequestURI().getPath().substring("/upload/".length());
    Matcher range = RANGE.matcher(String.valueOf(argExchange.getRequestHeaders().getFirst("Content-Range")));
    byte[] chunk = argExchange.getRequestBody().readAllBytes();
    byte[] hashed = _files.get(name.replaceFirst("/hash$", ""));
    byte[] body = new byte[0];
    int status = 200;
    if ("PUT".equals(method) && range.matches()
        && Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 == chunk.length) {
      int start = Integer.parseInt(range.group(1));
      _files.compute(name, (key, held) -> {
        byte[] file = (held == null) ? new byte[0] : held;
        file = Arrays.copyOf(file, Math.max(file.length, start + chunk.length));
        System.arraycopy(chunk, 0, file, start, chunk.length);
        return file;
      });
    } else if ("GET".equals(method) && name.endsWith("/hash") && hashed != null) {
      body = DigestUtils.sha512Hex(hashed).getBytes(StandardCharsets.US_ASCII);
    } else {
      status = "PUT".equals(method) ? 400 : 404;
    }
    argExchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = argExchange.getResponseBody()) {
      out.write(body);
    }
  }
}
