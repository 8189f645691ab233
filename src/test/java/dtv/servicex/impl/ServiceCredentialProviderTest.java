/*
 * Checks ServiceCredentialProvider against credentials stored for service SVC on a local
 * CentralPersistenceServer. store() saves a credential whose effective and expiry dates are
 * counted back in days from now. The provider maps alias ALIAS to SVC and holds a fixed
 * alternative for OTHER. The test reads valid and expired credentials, then stores a newer one to
 * show that results stay cached until expireCache is called.
 */
package dtv.servicex.impl;

import static org.junit.jupiter.api.Assertions.*;

import dtv.data2.access.DataFactory;
import dtv.stubs.CentralPersistenceServer;
import dtv.util.security.ICredentialProvider.ServiceCredentials;
import dtv.xst.dao.sec.impl.ServiceCredentialModel;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class ServiceCredentialProviderTest {

  /**
   * Milliseconds in a day: 24 * 60 * 60 * 1000.
   */
  static final long DAY = 86_400_000L;

  static void store(String argUser, long argEffectiveDaysAgo, Long argExpiredDaysAgo) {
    long now = System.currentTimeMillis();
    ServiceCredentialModel cred = new ServiceCredentialModel();
    cred.setServiceId("SVC");
    cred.setEffectiveDate(new Date(now - argEffectiveDaysAgo * DAY));
    // A null argument stores no expiry date; 1 means the credential expired a day ago.
    cred.setExpirationDate(argExpiredDaysAgo == null ? null : new Date(now - argExpiredDaysAgo * DAY));
    cred.setUserName(argUser);
    cred.setPassword(argUser + "-pw");
    DataFactory.makePersistent(cred);
  }

  static List<String> users(List<ServiceCredentials> argCredentials) {
    return argCredentials.stream().map(ServiceCredentials::getUserName).toList();
  }

  @Test
  void newestValidCredentialsAreCachedAndExpiredOnesKeptApart() throws Exception {
    try (CentralPersistenceServer server = new CentralPersistenceServer()) {
      System.setProperty("dtx.port", String.valueOf(server.getPort()));
      try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("dtx-context.xml")) {
        // old became effective 10 days ago and new 2 days ago. expired became effective 5 days ago
        // and expired 1 day ago.
        store("old", 10, null);
        store("new", 2, null);
        store("expired", 5, 1L);
        ServiceCredentialProvider provider = new ServiceCredentialProvider();
        Properties mapping = new Properties();
        mapping.setProperty("ALIAS", "SVC");
        provider.setCredentialIdMapping(mapping);
        provider.setAlternativeServiceCredentialMap(
            Map.of("OTHER", new ServiceCredentials("alt", "alt-pw", Optional.empty())));

        // ALIAS resolves to SVC through the mapping, and the most recently effective valid
        // credential, new, is chosen over old.
        assertEquals("new-pw", provider.getCredentials("ALIAS").getPassword());
        // Valid credentials come newest first and leave out the expired one.
        assertEquals(List.of("new", "old"), users(provider.getValidCredentials("SVC")));
        assertEquals("expired", provider.getExpiredCredentials("SVC").getUserName());
        assertTrue(provider.getExpiredCredentials("SVC").getExpirationDate().isPresent());
        // OTHER has no stored rows, so it is answered from the alternative map, which yields no
        // expired credential.
        assertEquals("alt", provider.getCredentials("OTHER").getUserName());
        assertNull(provider.getExpiredCredentials("OTHER"));

        store("newest", 1, null);
        // newest became effective a day ago, yet it is not seen, because SVC's results were cached
        // by the earlier reads.
        assertEquals("new", provider.getCredentials("SVC").getUserName(), "cached");
        assertEquals(List.of("new", "old"), users(provider.getValidCredentials("SVC")), "cached");
        // Expiring by the alias clears SVC's entries, so the next reads put newest first.
        provider.expireCache("ALIAS");
        assertEquals("newest", provider.getCredentials("SVC").getUserName());
        assertEquals(List.of("newest", "new", "old"), users(provider.getValidCredentials("SVC")));
      }
    }
  }
}
