/*
 * Checks that CustomProxySelector, configured from CustomProxySelectorTest.xml, installs itself as
 * the JVM default selector. Hosts listed for http or https go to their proxy beans, and every
 * other URI is delegated to the selector that was default before. A recording selector is
 * installed first, so the test can see which URIs were delegated.
 */
package dtv.servicex.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class CustomProxySelectorTest {

  @Test
  void listedHostsGoToTheirProxyAndTheRestToThePreviousSelector() {
    // The selector, on class load, becomes the default over this recorder (which answers as before).
    ProxySelector jvmDefault = ProxySelector.getDefault();
    List<URI> asked = new ArrayList<>();
    // Installed before the context so that the selector's delegate is this recorder; it notes each
    // URI and answers as the JVM default did.
    ProxySelector.setDefault(new ProxySelector() {
      @Override
      public List<Proxy> select(URI argUri) {
        asked.add(argUri);
        return jvmDefault.select(argUri);
      }

      @Override
      public void connectFailed(URI argUri, SocketAddress argAddress, IOException argEx) {
        jvmDefault.connectFailed(argUri, argAddress, argEx);
      }
    });
    try (ClassPathXmlApplicationContext context =
        new ClassPathXmlApplicationContext("CustomProxySelectorTest.xml")) {
      CustomProxySelector selector = CustomProxySelector.getInstance();
      assertSame(selector, ProxySelector.getDefault());
      assertEquals(List.of(context.getBean("shopProxy")), selector.select(URI.create("http://shop.test")));
      // The scheme is matched regardless of case: HTTPS resolves like https.
      assertEquals(List.of(context.getBean("bankProxy")), selector.select(URI.create("HTTPS://bank.test")));
      URI other = URI.create("http://other.test");
      URI ftp = URI.create("ftp://shop.test");
      assertEquals(jvmDefault.select(other), selector.select(other));
      assertEquals(jvmDefault.select(ftp), selector.select(ftp));
      // Only the two delegated URIs reached the recorder. The ftp URI is delegated even though its
      // host is listed. The direct jvmDefault calls above bypass the recorder, so they add
      // nothing.
      assertEquals(List.of(other, ftp), asked);
    }
  }
}
