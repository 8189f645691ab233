package dtv.servicex.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dtv.service.ServiceUnavailableException;
import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IPreparer;
import dtv.servicex.ITransformer;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.config.req.ConfigHelper;
import dtv.servicex.impl.config.req.ServiceConfig;
import dtv.servicex.impl.resp.DefaultExceptionHandler;
import dtv.servicex.impl.resp.ErrorCase;
import dtv.servicex.impl.resp.ErrorHandler;
import dtv.servicex.impl.resp.ExceptionResponseAdapter;
import dtv.stubs.CentralPersistenceServer;
import dtv.test.LogCapture;
import dtv.util.StringUtils;
import dtv.util.security.ICredentialProvider.ServiceCredentials;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import weblogic.security.UsernameAndPassword;
import weblogic.wsee.security.unt.ClientUNTCredentialProvider;

/** The JAX-WS port bean on a real endpoint, with its logging handler, an adaptation handler and WebLogic credentials. */
public class SoapPortTest {

  /**
   * ID names the service in the service configuration and, as the credential map key, the
   * credentials. NS must match between the Card interface and the endpoint.
   */
  static final String ID = "SOAP_CARD", NS = "urn:card", CARD = "4111111111111234";
  /** The answer to CARD, "hunter2", "9876": the pin's digit sum, password length, card reversed. */
  static final String ANSWER = "30/7/4321111111111114";
  /**
   * The HttpServer's threads write here while the tests read, hence a copy-on-write list. Each
   * entry reads like "GET /card?wsdl Basic ...", with "null" when no Authorization header came.
   */
  static final List<String> SEEN = new CopyOnWriteArrayList<>();

  @TempDir
  static Path dir;
  static HttpServer soap;
  static CentralPersistenceServer central;
  static ClassPathXmlApplicationContext parent;
  static GenericApplicationContext ctx;
  static ServiceCredentialProvider creds;

  /**
   * The WebParam and WebResult names become the element names cardNumber, password and pin, which
   * the logging test expects to find masked.
   */
  @WebService(targetNamespace = NS, name = "Card")
  public interface Card {
    @WebResult(name = "cardNumber")
    String authorize(@WebParam(name = "cardNumber") String argCard, @WebParam(name = "password") String argPassword,
        @WebParam(name = "pin") String argPin);
  }

  /**
   * endpointInterface uses the binary name with '$' because Card is nested in this class.
   */
  @WebService(targetNamespace = NS, serviceName = "CardService", portName = "CardPort",
      endpointInterface = "dtv.servicex.impl.SoapPortTest$Card")
  public static class CardEndpoint implements Card {
    @Override
    public String authorize(String argCard, String argPassword, String argPin) {
      // A card starting with 0000 makes the endpoint throw, so the client receives a SOAP fault.
      // The adaptation test maps that fault to ServiceUnavailableException.
      if (argCard.startsWith("0000")) {
        throw new IllegalStateException("declined");
      }
      // Worked: pin "9876" gives 9+8+7+6 = 30, "hunter2" gives 7, and the reversed card gives
      // 4321111111111114, so the answer is "30/7/4321111111111114".
      return argPin.chars().map(c -> c - '0').sum() + "/" + argPassword.length() + "/" + new StringBuilder(argCard).reverse();
    }
  }

  @BeforeAll
  static void start() throws Exception {
    // the "config" key of DtvDecrypter, in a PKCS12 key store of the test
    SecretKey key = KeyGenerator.getInstance("AES").generateKey();
    // load(null, null) creates an empty store, which must happen before any entry can be set.
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setEntry("config", new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection("pw".toCharArray()));
    Path file = dir.resolve("keys.p12");
    try (OutputStream out = Files.newOutputStream(file)) {
      store.store(out, "pw".toCharArray());
    }
    // These are set before either context is created and cleared again in stop, so that only this
    // test class sees the key store.
    System.setProperty("dtv.keystore.location", file.toString());
    System.setProperty("dtv.keystore.password", "pw");

    // the SOAP endpoint, behind a filter that records each request's method, URI and Authorization
    soap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    HttpContext context = soap.createContext("/card");
    // The filter sees every request to /card, including WSDL and schema fetches, before the
    // endpoint does.
    context.getFilters().add(new Filter() {
      @Override
      public void doFilter(HttpExchange argExchange, Chain argChain) throws IOException {
        SEEN.add(argExchange.getRequestMethod() + " " + argExchange.getRequestURI() + " "
            + argExchange.getRequestHeaders().getFirst("Authorization"));
        // Without passing the exchange on, the endpoint would never answer.
        argChain.doFilter(argExchange);
      }

      @Override
      public String description() {
        return "recorder";
      }
    });
    Endpoint.create(new CardEndpoint()).publish(context);
    soap.start();
    // soap.port is what replaceVariables below puts into the WsdlLocation.
    System.setProperty("soap.port", String.valueOf(soap.getAddress().getPort()));

    // the host: dtx-context.xml (DataFactory, asked first for credentials) and the ports
    central = new CentralPersistenceServer();
    // dtx.port has to be set before dtx-context.xml is loaded.
    System.setProperty("dtx.port", String.valueOf(central.getPort()));
    parent = new ClassPathXmlApplicationContext("dtx-context.xml");
    ConfigHelper config = parent.getBean("serviceConfigHelper", ConfigHelper.class);
    // The bean takes WsdlLocation as written (it resolves no ${...}), so the port goes in here.
    ServiceConfig service = config.getRootConfig().getServiceConfig(ID);
    // The WsdlLocation fix must come before ctx.refresh, because the port beans fetch the WSDL
    // when the context refreshes.
    service.getParameters().put("WsdlLocation",
        StringUtils.replaceVariables(service.getParameterValue("WsdlLocation").toString(), System.getProperties()));

    // The credentials are stored in the "{AES}" form made by encrypt with the key in the store.
    // The clear "soapuser:s3cret" that SEEN later shows therefore proves they were decrypted.
    creds = provider(Map.of(ID, new ServiceCredentials(encrypt(key, "soapuser"), encrypt(key, "s3cret"), Optional.empty())));
    // As a child context, ctx lets the port beans reach the beans of dtx-context.xml.
    ctx = new GenericApplicationContext(parent);
    // The two beans differ only in credentials and removeWsdlForEndpoint. cardPort has both, and
    // plainPort has an empty credential map and false.
    ctx.registerBean("cardPort", XstoreJaxWsPortFactoryBean.class, () -> port(config, creds, true));
    ctx.registerBean("plainPort", XstoreJaxWsPortFactoryBean.class, () -> port(config, provider(Map.of()), false));
    ctx.refresh();
  }

  /**
   * Layout: a 12-byte random IV, then the ciphertext with its 16-byte GCM tag, in Base64 behind
   * "{AES}". "soapuser" (8 bytes) gives 12 + 8 + 16 = 36 bytes, which is 48 Base64 characters.
   */
  static String encrypt(SecretKey argKey, String argValue) throws Exception {
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, argKey, new GCMParameterSpec(128, iv));
    byte[] text = cipher.doFinal(argValue.getBytes(UTF_8));
    // copyOf fills the bytes past the IV with zeros, and arraycopy then writes the ciphertext over
    // them.
    byte[] all = Arrays.copyOf(iv, 12 + text.length);
    System.arraycopy(text, 0, all, 12, text.length);
    return "{AES}" + Base64.getEncoder().encodeToString(all);
  }

  /**
   * An empty credential id mapping leaves the alternative map keyed by service id as the source of
   * credentials, and Map.of() means none.
   */
  static ServiceCredentialProvider provider(Map<String, ServiceCredentials> argCredentials) {
    ServiceCredentialProvider provider = new ServiceCredentialProvider();
    provider.setCredentialIdMapping(new Properties());
    provider.setAlternativeServiceCredentialMap(argCredentials);
    return provider;
  }

  static XstoreJaxWsPortFactoryBean port(ConfigHelper argConfig, ServiceCredentialProvider argCreds, boolean argRemove) {
    XstoreJaxWsPortFactoryBean bean = new XstoreJaxWsPortFactoryBean();
    bean.setServiceConfigHelper(argConfig);
    bean.setServiceCredentialProvider(argCreds);
    bean.setServiceId(ID);
    bean.setRemoveWsdlForEndpoint(argRemove);
    bean.setServiceInterface(Card.class);
    bean.setServiceName("CardService");
    bean.setPortName("CardPort");
    bean.setNamespaceUri(NS);
    // The resolver builds a new WSLoggingHandler each time a handler chain is asked for.
    bean.setHandlerResolver(argInfo -> List.of(new WSLoggingHandler()));
    return bean;
  }

  @AfterAll
  static void stop() throws Exception {
    // The child context closes before its parent, and the servers stop only after the contexts
    // that call them.
    ctx.close();
    parent.close();
    central.close();
    soap.stop(0);
    System.clearProperty("dtv.keystore.location");
    System.clearProperty("dtv.keystore.password");
  }

  static Card card(String argName) {
    // The factory bean yields a Card proxy, so asking by name and Card type returns the port
    // itself.
    return ctx.getBean(argName, Card.class);
  }

  static List<String> seen(String argMethod) {
    // Requests whose URI contains "xsd" are schema fetches during WSDL reading and are dropped, so
    // only WSDL fetches and calls remain.
    return SEEN.stream().filter(s -> s.startsWith(argMethod) && !s.contains("xsd")).toList();
  }

  @Test
  void portFetchesWsdlWithDecryptedBasicAuthAndCallsEndpoint() {
    // the context's refresh fetched each port's WSDL, in bean order; only the port with credentials authenticates
    String basic = "Basic " + Base64.getEncoder().encodeToString("soapuser:s3cret".getBytes(UTF_8));
    // The order follows bean registration: cardPort with Basic auth, then plainPort with no
    // Authorization header.
    assertEquals(List.of("GET /card?wsdl " + basic, "GET /card?wsdl null"), seen("GET"));
    Card port = card("cardPort");
    Map<String, Object> props = ((BindingProvider) port).getRequestContext();
    // The bean set these timeouts in the request context under the JAX-WS RI property names.
    assertEquals(List.of(5000, 7000), List.of(props.get("com.sun.xml.ws.connect.timeout"), props.get("com.sun.xml.ws.request.timeout")));

    // Clearing leaves only the two calls below to be checked.
    SEEN.clear();
    assertEquals(ANSWER, port.authorize(CARD, "hunter2", "9876"));
    assertEquals(ANSWER, card("plainPort").authorize(CARD, "hunter2", "9876"));
    // the port with credentials also sends them on its calls (Spring reads them through the bean's getters);
    // removeWsdlForEndpoint: only that port posts to the address without ?wsdl
    assertEquals(List.of("POST /card " + basic, "POST /card?wsdl null"), seen("POST"));
  }

  @Test
  void loggingHandlerLogsBothMessagesBeautifiedAndMasked() {
    // The logger name is the handler class name plus the service id, and only cardPort is called
    // here, so exactly its two messages are captured.
    try (LogCapture log = LogCapture.attach("dtv.servicex.impl.WSLoggingHandler." + ID, Level.DEBUG)) {
      card("cardPort").authorize(CARD, "hunter2", "9876");
      List<String> messages = log.getMessages();
      assertEquals(2, messages.size());
      String request = messages.get(0), response = messages.get(1);
      String nl = StringUtils.NEW_LINE;
      // The request is pretty-printed, so the body element sits on its own line with two spaces of
      // indent.
      assertTrue(request.startsWith("Outbound SOAP request" + nl) && request.contains(nl + "  <S:Body>"), request);
      // Masking keeps the last four characters of cardNumber only. A 16-digit card gives 12 stars
      // and 1234, a 7-letter password gives 7 stars, and a 4-digit pin gives 4 stars.
      for (String masked : new String[] {"<cardNumber>************1234<", "<password>*******<", "<pin>****<"}) {
        assertTrue(request.contains(masked), request);
      }
      assertTrue(response.startsWith("Inbound SOAP response"), response);
      // The 21-character answer "30/7/4321111111111114" is masked to 17 stars followed by 1114.
      assertTrue(response.contains("<cardNumber>*****************1114</cardNumber>"), response);
      // None of the clear values may appear in any captured message.
      for (String clear : new String[] {CARD, "4321111111111114", "hunter2", "9876"}) {
        assertFalse(String.join("", messages).contains(clear), clear);
      }
    }
  }

  /**
   * As records, the request and response get value equality, so the assertion on handleService can
   * compare a fresh CardResponse.
   */
  record CardRequest(String card, String password) implements IServiceRequest {}

  record CardResponse(String text) implements IServiceResponse {}

  /** A SOAP handler as a program writes one. */
  static class CardHandler extends AbstractAdaptationBasedHandler<Card, CardRequest, CardResponse> {
    @Override
    public CardResponse handleService(CardRequest argRequest, ServiceType<CardRequest, CardResponse> argType) {
      try {
        // The chain set up in the test turns the request into a String[] of card, password and
        // pin.
        String[] args = (String[]) handleRequestAdaptation(argRequest, argRequest);
        return (CardResponse) handleResponseAdaptation(getServicePort().authorize(args[0], args[1], args[2]), argRequest);
      } catch (Exception ex) {
        // If handleException throws, the mapped exception leaves handleService. return null is
        // reached only if it returns normally.
        handleException(ex);
        return null;
      }
    }
  }

  /** Preparer (source as given, an empty list as target) and transformer ("a|b|c" to its parts). */
  static class Steps implements IPreparer, ITransformer {
    /**
     * One instance is both request and response preparer, so this holds whichever object was
     * prepared last.
     */
    Object _source;

    @Override
    public void prepare(Object argCandidate) {
      _source = argCandidate;
    }

    @Override
    public Object getPreparedObject() {
      return _source;
    }

    @Override
    public Object getTargetObject() {
      // Each call gives a new empty list for the adapters to append to, so no request sees
      // elements left from an earlier one.
      return new ArrayList<>();
    }

    @Override
    public Object transform(Object argMetadata) {
      // The pipe is escaped because split takes a regex. Worked: "4111111111111234|hunter2|9876"
      // splits into three parts.
      return ((String) argMetadata).split("\\|");
    }

    @Override
    public void setParameter(String argName, Object argValue) {}

    @Override
    public void setParameters(Map<String, Object> argParameters) {}
  }

  /** Adds what its function makes of the source (and its parameters) to the target list. */
  static class Adapter extends AbstractAdapter {
    /**
     * Handler parameters arrive here through setParameter, which is how the pin adapter reads
     * "pin".
     */
    final Map<String, Object> _params = new HashMap<>();
    final BiFunction<Object, Map<String, Object>, Object> _function;

    Adapter(BiFunction<Object, Map<String, Object>, Object> argFunction) {
      _function = argFunction;
    }

    @Override
    public void setParameter(String argName, Object argValue) {
      _params.put(argName, argValue);
    }

    /**
     * Each adapter appends one element to the target list, so the list order is the order of the
     * adapter list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void adapt(Object argSource, Object argTarget) {
      ((List<Object>) argTarget).add(_function.apply(argSource, _params));
    }
  }

  static class Decorator extends AbstractDecorator {
    final Function<List<?>, Object> _function;

    Decorator(Function<List<?>, Object> argFunction) {
      _function = argFunction;
    }

    @Override
    public Object decorate(Object argTarget, IServiceRequest argRequest) {
      // The target must be the List the adapters filled.
      return _function.apply((List<?>) argTarget);
    }
  }

  @Test
  void adaptationHandlerRunsItsStepsInOrderAroundThePort() {
    CardHandler handler = new CardHandler();
    handler.setServicePort(card("cardPort"));
    ErrorCase fault = new ErrorCase();
    // The error case names the exception class as text, here the Spring JAX-WS SOAP fault type.
    fault.setException("org.springframework.remoting.jaxws.JaxWsSoapFaultException");
    fault.setThrows(ServiceUnavailableException.class);
    ErrorHandler errors = new ErrorHandler();
    errors.setErrorCases(List.of(fault));
    DefaultExceptionHandler exceptions = new DefaultExceptionHandler();
    exceptions.setResponseAdapter(new ExceptionResponseAdapter());
    exceptions.setErrorHandler(errors);
    handler.setExceptionHandler(exceptions);
    Steps steps = new Steps();
    handler.setRequestPreparer(steps);
    handler.setResponsePreparer(steps);
    handler.setRequestTransformer(steps);
    // adapters fill card, password, pin in list order (the pin only from the parameter), the decorator joins them
    handler.setRequestAdapters(List.of(new Adapter((s, p) -> ((CardRequest) s).card().replace(" ", "")),
        new Adapter((s, p) -> ((CardRequest) s).password()), new Adapter((s, p) -> p.get("pin"))));
    // The decorator joins the list into "4111111111111234|hunter2|9876", which the Steps
    // transformer splits back into an array.
    handler.setRequestDecorators(List.of(new Decorator(t -> String.join("|", t.stream().map(String::valueOf).toList()))));
    handler.setResponseAdapters(List.of(new Adapter((s, p) -> s)));
    // The response adapter puts the port's string in the list, and this decorator wraps element 0
    // into the response.
    handler.setResponseDecorators(List.of(new Decorator(t -> new CardResponse((String) t.get(0)))));
    // The pin comes only from this parameter, never from the request.
    handler.setParameter("pin", "9876");

    // A null ServiceType is enough for this handler, which never reads it.
    assertEquals(new CardResponse(ANSWER), handler.handleService(new CardRequest("4111 1111 1111 1234", "hunter2"), null));
    // With processing off, the response adaptation gives null, so handleService returns null.
    handler.setProcessResponse(false);
    assertNull(handler.handleService(new CardRequest(CARD, "hunter2"), null));

    // the endpoint's fault matches the error case; the adapter's failure on no card matches none and comes back as is
    ServiceUnavailableException declined = assertThrows(ServiceUnavailableException.class,
        () -> handler.handleService(new CardRequest("0000111122223333", "x"), null));
    // The cause keeps the fault text that the endpoint threw.
    assertTrue(declined.getCause().getMessage().contains("declined"));
    // card() is null, so replace throws inside the first adapter. No error case matches, so the
    // NullPointerException comes out unchanged.
    assertThrows(NullPointerException.class, () -> handler.handleService(new CardRequest(null, "x"), null));
  }

  @Test
  void webLogicProviderGivesTheServicesDecryptedCredentials() {
    // The factory returns one provider per service, here holding the decrypted user name and
    // password.
    ClientUNTCredentialProvider provider = (ClientUNTCredentialProvider) WebLogicCredentialProviderFactory.getCredentials(creds, ID).get(0);
    // All four arguments may be null because this ClientUNTCredentialProvider ignores them.
    UsernameAndPassword credential = (UsernameAndPassword) provider.getCredential(null, null, null, null);
    assertEquals("soapuser", credential.getUsername());
    assertEquals("s3cret", new String(credential.getPassword()));
  }
}
