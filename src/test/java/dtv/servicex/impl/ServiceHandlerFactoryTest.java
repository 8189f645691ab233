/*
 * Tests three ways of finding a service handler defined in ServiceHandlerFactoryTest.xml. These
 * are the serviceHandlerFactory bean, the testServiceHandlerFactory bean, and
 * DefaultServiceHandlerFactory with a locator. One context is shared by all tests. Each test first
 * fetches the GREET bean and clears the parameters it recorded, since that same instance collects
 * every setParameter call. RecordingHandler records what a factory applies, and NameLocator
 * answers with the bean whose name equals the handler id.
 */
package dtv.servicex.impl;

import static org.junit.jupiter.api.Assertions.*;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.IServiceHandlerFactory;
import dtv.servicex.RetryServiceType;
import dtv.servicex.ServiceHandlerBeanLocator;
import dtv.servicex.ServiceType;
import dtv.test.LogCapture;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class ServiceHandlerFactoryTest {

  /** Records the parameters a factory applies. */
  public static class RecordingHandler extends AbstractServiceHandler<IServiceRequest, IServiceResponse> {
    final List<String> _applied = new ArrayList<>();

    @Override
    public void setParameter(String argName, Object argValue) {
      // Stores name=value instead of applying it, so tests can count how often a factory applied
      // parameters.
      _applied.add(argName + "=" + argValue);
    }

    @Override
    public IServiceResponse handleService(IServiceRequest argRequest,
        ServiceType<IServiceRequest, IServiceResponse> argType) {
      return null;
    }
  }

  /** The caller's locator: the bean named as the handler id, if any. */
  public static class NameLocator implements ServiceHandlerBeanLocator {
    @Inject
    private BeanFactory _beans;

    @SuppressWarnings("unchecked")
    @Override
    public <REQ extends IServiceRequest, RESP extends IServiceResponse> IServiceHandler<REQ, RESP> getBean(
        ServiceType<REQ, RESP> argType) {
      String id = argType.getServiceHandlerId();
      // Returns null, not an exception, when no bean has that name; the default factory then logs
      // a warning.
      return _beans.containsBean(id) ? (IServiceHandler<REQ, RESP>) _beans.getBean(id) : null;
    }
  }

  static ClassPathXmlApplicationContext context;
  RecordingHandler greet;

  @BeforeAll
  static void start() {
    context = new ClassPathXmlApplicationContext("ServiceHandlerFactoryTest.xml");
  }

  @AfterAll
  static void stop() {
    context.close();
  }

  @BeforeEach
  void clear() {
    // The same instance the factories hand out; its list is emptied so each test counts only its
    // own calls.
    greet = context.getBean("GREET", RecordingHandler.class);
    greet._applied.clear();
  }

  @Test
  void factoryBeanFindsHandlerByIdMappingOrRetryTypeAndAppliesItsParameters() {
    IServiceHandlerFactory factory = context.getBean("serviceHandlerFactory", IServiceHandlerFactory.class);
    assertSame(greet, factory.getServiceHandler(new ServiceType<>("GREET")));
    // HELLO has no bean of its own and reaches GREET through a mapping; each of the two lookups
    // applies Greeting=hello once.
    assertSame(greet, factory.getServiceHandler(new ServiceType<>("HELLO")));
    assertEquals(List.of("Greeting=hello", "Greeting=hello"), greet._applied);
    // A RetryServiceType for GREET resolves to the GREET_RETRY bean.
    assertSame(context.getBean("GREET_RETRY"), factory.getServiceHandler(new RetryServiceType("GREET")));
  }

  @Test
  void testFactoryPrefersTheTestHandlerAndRethrowsAnUnknownOne() {
    IServiceHandlerFactory factory = context.getBean("testServiceHandlerFactory", IServiceHandlerFactory.class);
    // This factory prefers TEST_GREET over GREET, while GREET_RETRY, with no test bean, resolves
    // as named.
    assertSame(context.getBean("TEST_GREET"), factory.getServiceHandler(new ServiceType<>("GREET")));
    assertSame(context.getBean("GREET_RETRY"), factory.getServiceHandler(new ServiceType<>("GREET_RETRY")));
    // An unknown id lets Spring's NoSuchBeanDefinitionException through, unlike the default
    // factory.
    assertThrows(NoSuchBeanDefinitionException.class, () -> factory.getServiceHandler(new ServiceType<>("NOPE")));
  }

  @Test
  void defaultFactoryAppliesParametersOrWarnsWhenTheLocatorFindsNone() {
    DefaultServiceHandlerFactory factory = context.getBean(DefaultServiceHandlerFactory.class);
    assertSame(greet, factory.getServiceHandler(new ServiceType<>("GREET")));
    assertEquals(List.of("Greeting=hello"), greet._applied);
    try (LogCapture log = LogCapture.attach(DefaultServiceHandlerFactory.class.getName(), Level.WARN)) {
      // An unknown type gives null plus exactly one warning naming the type.
      assertNull(factory.getServiceHandler(new ServiceType<>("NOPE")));
      assertEquals(List.of("Failed to find a service handler for the requested service type [NOPE]."),
          log.getMessages());
    }
  }
}
