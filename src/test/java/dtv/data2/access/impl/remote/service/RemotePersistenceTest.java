package dtv.data2.access.impl.remote.service;

import static org.junit.jupiter.api.Assertions.*;

import dtv.data2.access.DataFactory;
import dtv.data2.access.IDataModel;
import dtv.data2.access.QueryKey;
import dtv.data2.access.impl.DaoState;
import dtv.data2.access.impl.DataAccessObject;
import dtv.data2.access.impl.IDataModelImpl;
import dtv.stubs.CentralPersistenceServer;
import dtv.xst.dao.ctl.IServiceRetry;
import dtv.xst.dao.ctl.impl.ServiceRetryModel;
import dtv.xst.dao.sec.IServiceCredential;
import dtv.xst.dao.sec.impl.ServiceCredentialModel;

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

  @BeforeAll
  static void start() throws Exception {
    server = new CentralPersistenceServer();
    System.setProperty("dtx.port", String.valueOf(server.getPort()));
    context = new ClassPathXmlApplicationContext("dtx-context.xml");
    services = context.getBean(IXcenterPersistenceServices.class);
  }

  @AfterAll
  static void stop() throws Exception {
    context.close();
    server.close();
  }

  static ServiceRetryModel retry(String argRetryId) {
    ServiceRetryModel retry = new ServiceRetryModel();
    retry.setOrganizationId(1);
    retry.setRetailLocationId(101);
    retry.setWorkstationId(3);
    retry.setRetryId(argRetryId);
    retry.setServiceId("SVC");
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

  @Test
  void persistedModelComesBackByIdAndByBothKindsOfQuery() {
    ServiceRetryModel stored = retry("42-1000");
    DataFactory.makePersistent(stored);

    IDataModel byId = services.getById(stored.getDAO().getObjectId()).getFoundObject();
    assertEquals(stored.getDAO().getValues(), ((IDataModelImpl) byId).getDAO().getValues());

    List<IServiceRetry> byPost = DataFactory.getObjectByQueryNoThrow(
        new QueryKey<>("SERVICE_RETRIES", IServiceRetry.class),
        Map.of("argOrganizationId", 1L, "argRetailLocationId", 101));
    assertEquals(1, byPost.size());
    DataAccessObject dao = ((IDataModelImpl) byPost.get(0)).getDAO();
    assertEquals(stored.getDAO().getValues(), dao.getValues());
    assertEquals(DaoState.CLEAN.intVal(), dao.getObjectState());
    assertEquals("Xcenter", dao.getDataSourceName());

    ServiceCredentialModel cred = new ServiceCredentialModel();
    cred.setServiceId("SVC");
    cred.setEffectiveDate(new Date(1_600_000_000_000L));
    cred.setUserName("user");
    cred.setPassword("secret");
    DataFactory.makePersistent(cred);
    List<IServiceCredential> byGet = DataFactory.getObjectByQueryNoThrow(
        new QueryKey<>("VALID_SERVICE_CREDENTIALS", IServiceCredential.class),
        Map.of("argServiceId", "SVC", "argExpirationDate", new Date()));
    assertEquals(1, byGet.size());
    assertEquals("secret", byGet.get(0).getPassword());

    stored.getDAO().setObjectState(DaoState.DELETED.intVal());
    DataFactory.makePersistent(stored);
    assertNull(context.getBean(ServicePersistenceStrategy.class)
        .getObjectById(stored.getDAO().getObjectId(), null));
  }
}
