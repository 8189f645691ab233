/*
 * Checks that ConfigHelper reads its service configuration once, finds a service by name with its
 * parameters as written, and gives null for an unknown name.
 */
package dtv.servicex.impl.config.req;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigHelperTest {

  @Test
  void serviceHandlersXmlIsReadOnceIntoServicesByName() {
    ConfigHelper helper = new ConfigHelper();
    ServicesConfig services = helper.getRootConfig();
    assertSame(services, helper.getRootConfig());
    ServiceConfig echo = services.getServiceConfig("REST_ECHO");
    assertEquals("REST_ECHO", echo.getName());
    // ${echo.port} stays as written, since the helper resolves no variables.
    assertEquals(Map.of("TargetUri", "http://127.0.0.1:${echo.port}//echo/", "ConnectTimeout", "7",
        "ReadTimeout", "9"), echo.getParameters());
    assertNull(services.getServiceConfig("NOPE"));
  }
}
