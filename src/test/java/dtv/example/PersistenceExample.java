/*
 * Starts a local CentralPersistenceServer and builds the dtx-context.xml Spring context against
 * it. It then saves one ServiceRetryModel through DataFactory and prints the stored values as
 * found by the query and by object id. The server is opened before the context and closed after
 * it, so the context is only used while the server is running.
 */
package dtv.example;

import dtv.data2.access.DataFactory;
import dtv.data2.access.IDataModel;
import dtv.data2.access.QueryKey;
import dtv.data2.access.impl.IDataModelImpl;
import dtv.data2.access.impl.remote.service.ServicePersistenceStrategy;
import dtv.stubs.CentralPersistenceServer;
import dtv.xst.dao.ctl.IServiceRetry;
import dtv.xst.dao.ctl.impl.ServiceRetryModel;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stores a service retry record on the central persistence stand-in through DataFactory and
 * prints it as read back by the SERVICE_RETRIES query and by id.
 */
public class PersistenceExample {

  public static void main(String[] argArgs) throws Exception {
    try (CentralPersistenceServer server = new CentralPersistenceServer()) {
      // The port is published as dtx.port before the context is created, so the context built next
      // can pick up the server just started.
      System.setProperty("dtx.port", String.valueOf(server.getPort()));
      try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("dtx-context.xml")) {
        ServiceRetryModel retry = new ServiceRetryModel();
        retry.setOrganizationId(1);
        retry.setRetailLocationId(101);
        retry.setWorkstationId(3);
        // The time suffix gives each run a fresh retry id.
        retry.setRetryId("example-" + System.currentTimeMillis());
        retry.setServiceId("ORDER");
        retry.setServiceType("ORDER");
        retry.setRetryType("ORDER_RETRY");
        retry.setEntryDateTime(new Date());
        retry.setRetryCount(0);
        retry.setRequestData("<order id=\"7\"/>");
        DataFactory.makePersistent(retry);

        // The parameters select organization 1 and location 101, matching the record just stored.
        // found.get(0) throws if the query returned nothing.
        List<IServiceRetry> found = DataFactory.getObjectByQueryNoThrow(
            new QueryKey<>("SERVICE_RETRIES", IServiceRetry.class),
            Map.of("argOrganizationId", 1L, "argRetailLocationId", 101));
        System.out.println("By query: " + ((IDataModelImpl) found.get(0)).getDAO().getValues());
        // The same record is read back by the object id its DAO holds after makePersistent,
        // through the ServicePersistenceStrategy bean with null as the second argument.
        IDataModel byId = context.getBean(ServicePersistenceStrategy.class)
            .getObjectById(retry.getDAO().getObjectId(), null);
        System.out.println("By id:    " + ((IDataModelImpl) byId).getDAO().getValues());
      }
    }
  }
}
