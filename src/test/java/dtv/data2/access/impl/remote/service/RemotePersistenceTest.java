/*
 * Runs the remote persistence path end to end against a stub central server started in-process.
 * start points the dtx.port system property at the stub and only then loads the Spring context,
 * from which the persistence services bean and the ServicePersistenceStrategy bean are taken.
 * Tests write through DataFactory or the strategy and read back by id, by relationship and by
 * named queries, comparing whole property maps from the DAOs. All tests share the one server and
 * its stored rows, so each test uses its own retry ids and service ids to keep them apart.
 */
package dtv.data2.access.impl.remote.service;

import static org.junit.jupiter.api.Assertions.*;

import dtv.data2.access.DataFactory;
import dtv.data2.access.IDataModel;
import dtv.data2.access.QueryKey;
import dtv.data2.access.exception.FailoverException;
import dtv.data2.access.exception.ServletFailoverException;
import dtv.data2.access.impl.AbstractDataModel;
import dtv.data2.access.impl.DaoState;
import dtv.data2.access.impl.DataAccessObject;
import dtv.data2.access.impl.IDataModelImpl;
import dtv.data2.access.impl.ObjectId;
import dtv.data2.access.query.QueryRequest;
import dtv.data2.access.transaction.DataSourceTransactionManager;
import dtv.data2.access.transaction.TransactionToken;
import dtv.service.NotFoundException;
import dtv.stubs.CentralPersistenceServer;
import dtv.xst.dao.ctl.IServiceRetry;
import dtv.xst.dao.ctl.impl.ServiceRetryModel;
import dtv.xst.dao.sec.IServiceCredential;
import dtv.xst.dao.sec.impl.ServiceCredentialModel;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class RemotePersistenceTest {

  static CentralPersistenceServer server;
  static ClassPathXmlApplicationContext context;
  static IXcenterPersistenceServices services;
  static ServicePersistenceStrategy strategy;

  @BeforeAll
  static void start() throws Exception {
    server = new CentralPersistenceServer();
    // The failover test below repoints this property and expects calls to fail, so the port is
    // looked up when calls are made and not only when the context loads.
    System.setProperty("dtx.port", String.valueOf(server.getPort()));
    context = new ClassPathXmlApplicationContext("dtx-context.xml");
    services = context.getBean(IXcenterPersistenceServices.class);
    strategy = context.getBean(ServicePersistenceStrategy.class);
  }

  @AfterAll
  static void stop() throws Exception {
    // The context is closed before the server so that no bean is left talking to a stopped server.
    context.close();
    server.close();
  }

  /**
   * The key is organization 1, location 101, workstation 3 plus the given retry id, and the
   * service id is "SVC-" plus that id so that retriesOfService can find it. The nulls and the
   * timestamps with a millisecond part check that nulls and full millisecond precision survive the
   * trip to the server and back.
   */
  static ServiceRetryModel retry(String argRetryId) {
    ServiceRetryModel retry = new ServiceRetryModel();
    retry.setOrganizationId(1);
    retry.setRetailLocationId(101);
    retry.setWorkstationId(3);
    retry.setRetryId(argRetryId);
    retry.setServiceId("SVC-" + argRetryId);
    retry.setServiceType("ORDER");
    retry.setRetryType("ORDER_RETRY");
    retry.setProcessingWorkstationId(null);
    retry.setEntryDateTime(new Date(1_700_000_000_123L));
    retry.setRetryCount(2);
    retry.setLastAttemptTime(1_700_000_000_999L);
    retry.setRequestData("<order id=\"7\"/>");
    retry.setContextInfo(null);
    return retry;
  }

  static Map<String, Object> values(Object argModel) {
    // Whole property maps are compared, so every property, nulls included, has to match.
    return ((IDataModelImpl) argModel).getDAO().getValues();
  }

  static List<IServiceRetry> retriesOfService(String argServiceId) {
    return DataFactory.getObjectByQueryNoThrow(new QueryKey<>("SERVICE_RETRIES", IServiceRetry.class),
        Map.of("argServiceId", argServiceId));
  }

  @Test
  void persistedModelComesBackByIdAndByBothKindsOfQueryUntilDeleted() {
    ServiceRetryModel stored = retry("42-1000");
    DataFactory.makePersistent(stored);

    // Reads through the services bean directly, bypassing DataFactory.
    IDataModel byId = services.getById(stored.getDAO().getObjectId()).getFoundObject();
    assertEquals(values(stored), values(byId));

    // The three parameters have different types (String, Integer, Long), so typed parameters have
    // to reach the server intact for the single row to match.
    List<IServiceRetry> byPost = DataFactory.getObjectByQueryNoThrow(
        new QueryKey<>("SERVICE_RETRIES", IServiceRetry.class),
        Map.of("argServiceId", "SVC-42-1000", "argRetailLocationId", 101, "argOrganizationId", 1L));
    assertEquals(1, byPost.size());
    DataAccessObject dao = ((IDataModelImpl) byPost.get(0)).getDAO();
    assertEquals(values(stored), dao.getValues());
    // Rows loaded by a query must come back CLEAN and tagged with the Xcenter data source.
    assertEquals(DaoState.CLEAN.intVal(), dao.getObjectState());
    assertEquals("Xcenter", dao.getDataSourceName());

    // Persisting again with the DELETED state sends a delete; afterwards a lookup by id yields
    // null rather than throwing, and the query finds nothing.
    stored.getDAO().setObjectState(DaoState.DELETED.intVal());
    DataFactory.makePersistent(stored);
    assertNull(strategy.getObjectById(stored.getDAO().getObjectId(), null));
    assertTrue(retriesOfService("SVC-42-1000").isEmpty());
  }

  @Test
  void queryWithSqlRunsOnTheServerWithTypedParameters() {
    // With 86,400,000 ms per day, the rows start on days 10 and 20; the day-10 row expires on day
    // 15 and the day-20 row never does. Queried at day 16, only user20 is valid, and the day-10
    // row, with secret10, is the expired one.
    for (long day : new long[] {10, 20}) {
      ServiceCredentialModel cred = new ServiceCredentialModel();
      cred.setServiceId("SQL");
      cred.setEffectiveDate(new Date(day * 86_400_000L));
      cred.setExpirationDate(day == 10 ? new Date(15 * 86_400_000L) : null);
      cred.setUserName("user" + day);
      cred.setPassword("secret" + day);
      DataFactory.makePersistent(cred);
    }
    List<IServiceCredential> valid = DataFactory.getObjectByQueryNoThrow(
        new QueryKey<>("VALID_SERVICE_CREDENTIALS", IServiceCredential.class),
        Map.of("argServiceId", "SQL", "argExpirationDate", new Date(16 * 86_400_000L)));
    assertEquals(List.of("user20"), valid.stream().map(IServiceCredential::getUserName).toList());
    List<IServiceCredential> expired = DataFactory.getObjectByQueryNoThrow(
        new QueryKey<>("EXPIRED_SERVICE_CREDENTIALS", IServiceCredential.class),
        Map.of("argServiceId", "SQL", "argExpirationDate", new Date(16 * 86_400_000L)));
    assertEquals("secret10", expired.get(0).getPassword());
  }

  @Test
  void strategyPersistsOnCommitDropsOnRollbackAndRunsQueryRequests() {
    ServiceRetryModel kept = retry("1-1");
    ServiceRetryModel dropped = retry("2-2");
    TransactionToken rolledBack = new TransactionToken();
    // Work given to the strategy is held on its transaction token: the rolled-back token's model
    // is never sent, and the committed one is sent only at commit, which the null lookup before
    // commit checks.
    strategy.makePersistent(rolledBack, dropped.getDAO());
    DataSourceTransactionManager.getInstance().rollback(rolledBack);
    TransactionToken committed = new TransactionToken();
    strategy.makePersistent(committed, kept.getDAO());
    assertNull(strategy.getObjectById(kept.getDAO().getObjectId(), null), "nothing sent before commit");
    DataSourceTransactionManager.getInstance().commit(committed);

    assertNotNull(strategy.getObjectById(kept.getDAO().getObjectId(), null));
    assertNull(strategy.getObjectById(dropped.getDAO().getObjectId(), null));
    assertEquals(values(kept), values(strategy.getObjectByRelationship(() -> kept.getDAO().getObjectId(), null)));
    // A relationship that resolves to an id with no stored row gives null.
    assertNull(strategy.getObjectByRelationship(() -> new ObjectId("ServiceRetry", 1L, null), null));

    // A QueryRequest is persisted as a server-side update rather than a row, raising retry 1-1
    // from a count of 2 to 9.
    DataFactory.makePersistent(new QueryRequest(new QueryKey<>("SET_RETRY_COUNT", Object[].class),
        Map.of("argRetryId", "1-1", "argRetryCount", 9)));
    assertEquals(9, retriesOfService("SVC-1-1").get(0).getRetryCount());
    // A model of a type the server does not know is reported as a ServletFailoverException.
    assertThrows(ServletFailoverException.class,
        () -> DataFactory.makePersistent(new AbstractDataModel("NoSuchType", "id") {}));
  }

  @Test
  void replicationSendsTheTransactionsWorkstationAndTimestamp() {
    // createBean builds fresh strategies apart from the context's own bean. Without replication
    // the timeout is 30000 ms and no replication record reaches the server; with replication it is
    // 60000 ms.
    ServicePersistenceStrategy persister =
        context.getAutowireCapableBeanFactory().createBean(ServicePersistenceStrategy.class);
    persister.setDataSourceName("Xcenter");
    persister.setForReplication(false);
    assertEquals(30000, persister.getTimeout());
    TransactionToken persisted = new TransactionToken();
    persister.makePersistent(persisted, retry("5-5").getDAO());
    DataSourceTransactionManager.getInstance().commit(persisted);
    assertEquals(1, retriesOfService("SVC-5-5").size());
    assertTrue(server.getReplications().isEmpty());

    ServicePersistenceStrategy replicator =
        context.getAutowireCapableBeanFactory().createBean(ServicePersistenceStrategy.class);
    replicator.setDataSourceName("Xcenter");
    replicator.setForReplication(true);
    assertEquals(60000, replicator.getTimeout());
    TransactionToken token = new TransactionToken();
    // The replication record takes organization 1 and location 101 from the model, but the
    // workstation (8, not the model's 3) and the creation time from these token properties.
    token.getProperties().put("WORKSTATION_ID_PROPERTY", "8");
    token.getProperties().put("TIMESTAMP_PROPERTY", "2026-12-17T10:00:00");
    replicator.makePersistent(token, retry("3-3").getDAO());
    DataSourceTransactionManager.getInstance().commit(token);

    assertEquals(Map.of("org", "1", "loc", "101", "wkstn", "8", "creation", "2026-12-17T10:00:00"),
        server.getReplications().get(0));
    assertEquals(1, retriesOfService("SVC-3-3").size());
  }

  @Test
  void missingObjectIsNotFoundWhileAnUnreachableServerFailsOver() throws Exception {
    // A missing row is a NotFoundException from the services bean, which the strategy turns into
    // null.
    ObjectId missing = new ObjectId("ServiceRetry", 1L, 101, 3L, "none");
    assertThrows(NotFoundException.class, () -> services.getById(missing));
    assertNull(strategy.getObjectById(missing, null));

    String port = System.getProperty("dtx.port");
    // Binding port 0 picks a free port; once the socket closes, nothing listens there, so every
    // call must fail over.
    try (ServerSocket free = new ServerSocket(0)) {
      System.setProperty("dtx.port", String.valueOf(free.getLocalPort()));
    }
    try {
      assertThrows(FailoverException.class, () -> strategy.getObjectById(missing, null));
      assertThrows(FailoverException.class, () -> retriesOfService("any"));
      assertThrows(FailoverException.class, () -> DataFactory.makePersistent(retry("4-4")));
    } finally {
      // Restored in finally so that later tests still reach the stub server.
      System.setProperty("dtx.port", port);
    }
  }
}
