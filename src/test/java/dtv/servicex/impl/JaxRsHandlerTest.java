/*
 * Tests AbstractJaxRsHandler against a JDK HTTP server on loopback that hosts a Jersey echo
 * resource. The server is started once for the class. Each test builds an EchoHandler through
 * handler(), which sets service id REST_ECHO, a ConfigHelper and the exception handler from
 * ServiceErrorHandlingTest, and then adjusts client options. Each call posts a text body and
 * returns what the resource echoes, so assertions read the path, Authorization header, encoding
 * and body from the reply. properties() then reads timeouts and a custom property off the
 * WebTarget the last call used.
 */
package dtv.servicex.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import dtv.service.ServiceException;
import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.config.req.ConfigHelper;
import dtv.stubs.SignInService;
import dtv.test.LogCapture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JaxRsHandlerTest {

  /** Answers path|Authorization|Content-Encoding|body (inflated); 503 for path fail. */
  @Path("echo/{path}")
  public static class Echo {
    @POST
    public Response post(@PathParam("path") String argPath, @HeaderParam("Authorization") String argAuth,
        @HeaderParam("Content-Encoding") String argEncoding, byte[] argBody) throws IOException {
      // A gzip body is inflated before echoing, so the echoed text equals what the client sent
      // whatever the encoding.
      byte[] body = "gzip".equals(argEncoding)
          ? new GZIPInputStream(new ByteArrayInputStream(argBody)).readAllBytes() : argBody;
      // Path "fail" answers 503, giving the client an error status to turn into an exception.
      return Response.status("fail".equals(argPath) ? 503 : 200).type("text/plain")
          .entity(argPath + "|" + argAuth + "|" + argEncoding + "|" + new String(body, StandardCharsets.UTF_8))
          .build();
    }
  }

  /**
   * One record serves as both the request and the response type.
   */
  record Msg(String text) implements IServiceRequest, IServiceResponse {}

  static class EchoHandler extends AbstractJaxRsHandler<Msg, Msg> {
    /**
     * Kept after each call so tests can inspect the client configuration that call used.
     */
    WebTarget _target;

    @Override
    public Msg handleService(Msg argRequest, ServiceType<Msg, Msg> argType) {
      // Fetched again on every call; the first test relies on timeout changes made between calls
      // showing up on the next target.
      _target = getBaseWebTarget();
      Response response = _target.request().post(Entity.text(argRequest.text()));
      // Lets the configured exception handler turn an error status, 503 here, into a
      // ServiceException before the entity is read.
      checkForExceptions(response);
      return new Msg(response.readEntity(String.class));
    }
  }

  static HttpServer server;
  static String base;

  @BeforeAll
  static void start() throws IOException {
    // Port 0 takes a free port, and a backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ContainerFactory.createContainer(JdkHttpHandlerContainer.class,
        new ResourceConfig(Echo.class).register(new Log4j2LoggingFilter(LogManager.getLogger("echo.server"), true))));
    server.start();
    System.setProperty("echo.port", String.valueOf(server.getAddress().getPort()));
    // Base URL of the echo resource, used to build expected URIs in assertions.
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo/";
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  static EchoHandler handler(String argPath) {
    EchoHandler handler = new EchoHandler();
    handler.setServiceId("REST_ECHO");
    handler.setServiceConfigHelper(new ConfigHelper());
    handler.setServicePath(argPath);
    handler.setExceptionHandler(ServiceErrorHandlingTest.exceptionHandler());
    return handler;
  }

  static String call(EchoHandler argHandler, String argBody) {
    // The service type is passed as null, which EchoHandler never reads.
    return argHandler.handleService(new Msg(argBody), null).text();
  }

  static List<Object> properties(EchoHandler argHandler) {
    // Reads from the target kept by the last call, so call() must have run on this handler first.
    Configuration config = argHandler._target.getConfiguration();
    return List.of(config.getProperty(ClientProperties.CONNECT_TIMEOUT),
        config.getProperty(ClientProperties.READ_TIMEOUT), config.getProperty("echo.flag"));
  }

  @Test
  void clientIsSetUpFromTheServiceConfigurationAndTheHandler() {
    // Set before the handler is built so the ${echo.user} placeholder given as username has a
    // value.
    System.setProperty("echo.user", "alice");
    EchoHandler handler = handler("items");
    handler.setUsername("${echo.user}");
    handler.setPassword("s3cret");
    handler.setGzip(true);
    handler.setClientProperties(Map.of("echo.flag", "on"));
    // The echo shows the path, a Basic Authorization header, gzip as the content encoding and the
    // body intact after inflation.
    assertEquals("items|Basic YWxpY2U6czNjcmV0|gzip|hi", call(handler, "hi"));
    // 7000 and 9000 are the connect and read timeouts before the handler's own setters are used;
    // the client property map adds echo.flag.
    assertEquals(List.of(7000, 9000, "on"), properties(handler));
    handler.setConnectTimeoutMillis(1500);
    handler.setReadTimeoutMillis(2500);
    call(handler, "hi");
    // After the setters, the next call's target carries 1500 and 2500 while echo.flag stays.
    assertEquals(List.of(1500, 2500, "on"), properties(handler));
  }

  @Test
  void signInHeaderOnlyWithOAuth2On() throws Exception {
    SignInService signIn = new SignInService("k3y");
    EchoHandler handler = handler("items");
    // The filter alone adds nothing: while OAuth2 is off, the request carries no Authorization
    // header.
    handler.setExtensionProviders(List.of(new AuthorizationFilter(signIn, "orders")));
    assertEquals("items|null|null|hi", call(handler, "hi"));
    handler.setOAuth2(true);
    // The expected header is asked of the same SignInService for the full target URI and the scope
    // "orders".
    String header = signIn.getAuthorizationHeader(URI.create(base + "items"), "orders");
    assertEquals("items|" + header + "|null|hi", call(handler, "hi"));
  }

  @Test
  void trafficIsLoggedOnClientAndServer() {
    EchoHandler handler = handler("items");
    // Entity logging is capped at 5, so the 8-character body shows as "abcde" and the reply as its
    // first five characters, "items", each followed by "...more...".
    handler.setLogEntity(true);
    handler.setLogMaxEntitySize(5);
    handler.setUsername("bob");
    handler.setPassword("pw");
    // Client traffic is logged under the WSLoggingHandler class name plus the service id.
    try (LogCapture client = LogCapture.attach(WSLoggingHandler.class.getName() + ".REST_ECHO", Level.DEBUG);
        LogCapture server = LogCapture.attach("echo.server", Level.DEBUG)) {
      call(handler, "abcdefgh");
      List<String> sent = client.getMessages();
      // The logged request lists Content-Type as its only header, even though credentials are set.
      assertEquals("1 * Sending client request\n1 > POST " + base + "items\n1 > Content-Type: text/plain\n"
          + "abcde...more...\n", sent.get(0));
      assertTrue(sent.get(1).startsWith("1 * Client response received\n1 < 200\n"));
      assertTrue(sent.get(1).endsWith("\nitems...more...\n"));

      String received = server.getMessages().get(0);
      // Each server log line starts with the exchange number, and the response log must carry the
      // same one.
      String id = received.substring(0, received.indexOf(' '));
      // Header lines have the form "<n> > Name: value".
      List<String> headers = received.lines().filter(l -> l.matches("\\d+ > [\\w-]+: .*")).toList();
      assertTrue(headers.size() > 3);
      // The server log lists headers sorted case-insensitively and leaves out any Authorization
      // header.
      assertEquals(headers.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList(), headers);
      assertFalse(received.toLowerCase().contains("authorization"));
      // The server log shows the whole 8-character body, without the client's 5-character cap.
      assertTrue(received.endsWith("\nabcdefgh\n"));
      assertTrue(server.getMessages().get(1).startsWith(id + " * Server responded with a response\n"));

      // The 503 from path "fail" becomes a ServiceException. The client log then holds a fourth
      // entry for that response, and because the new handler has no credentials the echoed
      // Authorization is null.
      assertThrows(ServiceException.class, () -> call(handler("fail"), "x"));
      assertTrue(sent.get(3).contains(" < 503\n") && sent.get(3).endsWith("\nfail|null|null|x\n"));
    }
  }
}
