/*
 * Exercises the retry queue end to end against a local CentralPersistenceServer and
 * retry-context.xml. OrderHandler stores each request as a service retry record.
 * ServiceRetryProcessor then schedules a worker on CapturingExecutor, and the test runs that
 * worker at once instead of waiting. OrderRetryHandler decides each retry's outcome from the
 * stored text: "down" reports the service unavailable, "bad" throws a ServiceException, and
 * anything else succeeds. The test checks which records remain after one pass and that destroy
 * cancels the schedule.
 */
package dtv.servicex.impl;

import static org.junit.jupiter.api.Assertions.*;

import dtv.data2.access.DataFactory;
import dtv.data2.access.QueryKey;
import dtv.data2.access.impl.IDataModelImpl;
import dtv.data2x.IDataServices;
import dtv.data2x.req.IPersistRequest;
import dtv.service.ServiceException;
import dtv.service.ServiceUnavailableException;
import dtv.service.req.IServiceResponse;
import dtv.servicex.RetryServiceType;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.req.RetryServiceRequest;
import dtv.servicex.impl.req.ServiceRequest;
import dtv.stubs.CentralPersistenceServer;
import dtv.xst.dao.ctl.IServiceRetry;
import dtv.xst.dao.ctl.impl.ServiceRetryModel;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class ServiceRetryTest {

  /** The data services a host program hands in: models are created and persisted through DataFactory. */
  static IDataServices dataServices() {
    // Only create and persist are served; any other method throws, so the test fails if the retry
    // code calls anything else.
    return (IDataServices) Proxy.newProxyInstance(IDataServices.class.getClassLoader(),
        new Class<?>[] {IDataServices.class}, (proxy, method, args) -> {
          if ("create".equals(method.getName())) {
            // create returns a new ServiceRetryModel whatever it is asked for.
            return new ServiceRetryModel();
          } else if ("persist".equals(method.getName())) {
            ((IPersistRequest<?>) args[0]).getModelsToPersist().forEach(DataFactory::makePersistent);
            return null;
          }
          throw new UnsupportedOperationException(method.getName());
        });
  }

  /** Keeps the scheduled worker so that a test can run it at once. */
  static class CapturingExecutor extends ScheduledThreadPoolExecutor {
    Runnable _worker;
    ScheduledFuture<?> _future;

    CapturingExecutor() {
      // A single thread; the captured worker is also run by hand on the test thread.
      super(1);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable argCommand, long argInitialDelay,
        long argDelay, TimeUnit argUnit) {
      // Fails the test unless the processor schedules with a 15-minute fixed delay.
      assertEquals(15, argDelay);
      assertEquals(TimeUnit.MINUTES, argUnit);
      _worker = argCommand;
      // Still scheduled for real, so a future exists for destroy to cancel.
      _future = super.scheduleWithFixedDelay(argCommand, argInitialDelay, argDelay, argUnit);
      return _future;
    }
  }

  /** A handler whose request failed: it queues the request for retry. */
  static class OrderHandler extends AbstractJaxRsHandler<ServiceRequest, IServiceResponse> {
    @Override
    public IServiceResponse handleService(ServiceRequest argRequest,
        ServiceType<ServiceRequest, IServiceResponse> argServiceType) {
      // Stores the request's toString as the request data, under a RetryServiceType for this
      // handler's service id.
      queueForRetry(new RetryServiceType(getServiceId()), argRequest.toString());
      return null;
    }
  }

  /** Succeeds, or fails as the queued request says. */
  static class OrderRetryHandler extends AbstractServiceHandler<RetryServiceRequest, IServiceResponse> {
    @Override
    public IServiceResponse handleService(RetryServiceRequest argRequest,
        ServiceType<RetryServiceRequest, IServiceResponse> argServiceType) {
      String request = argRequest.getServiceRetry().getRequestData();
      if ("down".equals(request)) {
        throw new ServiceUnavailableException("down");
      } else if ("bad".equals(request)) {
        throw new ServiceException("bad");
      }
      return null;
    }
  }

  static List<IServiceRetry> queued() {
    Map<String, Object> params = new HashMap<>();
    params.put("argOrganizationId", 1L);
    params.put("argRetailLocationId", 101);
    // A null value is put explicitly, which is why a HashMap is used: Map.of rejects null values.
    params.put("argProcessingWorkstationId", null);
    return DataFactory.getObjectByQueryNoThrow(new QueryKey<>("SERVICE_RETRIES", IServiceRetry.class), params);
  }

  @Test
  void failedRequestsAreQueuedThenRetriedUntilDoneOrLeftWhileTheServiceIsDown() throws Exception {
    try (CentralPersistenceServer server = new CentralPersistenceServer()) {
      System.setProperty("dtx.port", String.valueOf(server.getPort()));
      try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("retry-context.xml")) {
        OrderHandler handler = context.getBean(OrderHandler.class);
        for (String request : List.of("ok", "down", "bad")) {
          // Anonymous requests whose toString is the text to queue; the null service type is not
          // read.
          handler.handleService(new ServiceRequest() {
            @Override
            public String toString() {
              return request;
            }
          }, null);
        }
        List<IServiceRetry> queued = queued();
        assertEquals(3, queued.size());
        IServiceRetry ok = queued.stream().filter(r -> "ok".equals(r.getRequestData())).findFirst().get();
        // Retry ids are the request text's hashCode, a dash, then digits.
        assertTrue(ok.getRetryId().matches("ok".hashCode() + "-\\d+"), ok.getRetryId());
        // Service id and type are ORDER, the retry type is ORDER_RETRY, and the count starts at 0.
        assertEquals(List.of("ORDER", "ORDER", "ORDER_RETRY", 0),
            List.of(ok.getServiceId(), ok.getServiceType(), ok.getRetryType(), ok.getRetryCount()));

        ServiceRetryProcessor processor = context.getBean(ServiceRetryProcessor.class);
        CapturingExecutor executor = context.getBean(CapturingExecutor.class);
        processor.scheduleRequestRetries();
        // Runs one retry pass on the test thread instead of waiting for the delay.
        executor._worker.run();
        List<IServiceRetry> left = queued();
        // ok and bad are no longer queued. Only down stays, with its count raised to 1 and a last
        // attempt time set.
        assertEquals(List.of("down"), left.stream().map(IServiceRetry::getRequestData).toList());
        assertEquals(1, left.get(0).getRetryCount());
        assertNotNull(((IDataModelImpl) left.get(0)).getDAO().getValue("lastAttemptTime"));

        // destroy cancels the scheduled worker; shutdown then stops the executor's thread.
        processor.destroy();
        assertTrue(executor._future.isCancelled());
        executor.shutdown();
      }
    }
  }
}
