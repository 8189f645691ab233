/*
 * Checks how EmailTransportParams parses a recipient string into addresses and picks the sender.
 * It also checks which SMTP properties getSMTPProperties emits, which depends on the fields set on
 * the object.
 */
package dtv.email;

import static dtv.email.EmailTransportParams.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class EmailTransportParamsTest {

  @Test
  void recipientsSplitOnSemicolonAndCommaAndFirstIsDefaultSender() throws Exception {
    EmailTransportParams params = new EmailTransportParams();
    // Both ';' and ',' separate recipients; the expected array is parsed from the same list using
    // commas only, so a semicolon must count as a comma.
    params.setMailTos("a@example.com;b@example.com,c@example.com");
    assertArrayEquals(InternetAddress.parse("a@example.com,b@example.com,c@example.com"), params.getMailTos());
    // With no sender set, the sender falls back to the first recipient; an explicit sender set
    // afterwards replaces it.
    assertEquals(new InternetAddress("a@example.com"), params.getMailFrom());
    params.setMailFrom("from@example.com");
    assertEquals(new InternetAddress("from@example.com"), params.getMailFrom());
  }

  @Test
  void smtpPropertiesCarryHostCredentialsAndTlsOnlyWhenSet() {
    EmailTransportParams params = new EmailTransportParams();
    params.setMailUser("user");
    params.setMailPassword("pw");
    // Only the user and password are set at this point, so there is no host key and auth is the
    // string "false". The credentials are left out while auth is off.
    Properties props = params.getSMTPProperties();
    assertFalse(props.containsKey(SMTP_HOST_PROP));
    assertEquals("false", props.get(SMTP_AUTH_PROP));
    assertFalse(props.containsKey(SMTP_USER_PROP) || props.containsKey(SMTP_PASS_PROP));
    assertFalse(props.containsKey(SMTP_ENABLE_TLS) || props.containsKey(SMTP_SSL_SOCKETFACTORY));

    // Setting host, port, auth and STARTTLS adds each key. The port comes back as the string
    // "2525", and STARTTLS also puts an SSLSocketFactory instance under the socket factory key.
    params.setMailServer("mail.example.com");
    params.setMailServerPort(2525);
    params.setMailSMTPAuth(true);
    params.setStartTLS(true);
    props = params.getSMTPProperties();
    assertEquals("mail.example.com", props.get(SMTP_HOST_PROP));
    assertEquals("2525", props.get(SMTP_PORT_PROP));
    assertEquals("true", props.get(SMTP_AUTH_PROP));
    assertEquals("user", props.get(SMTP_USER_PROP));
    assertEquals("pw", props.get(SMTP_PASS_PROP));
    assertEquals("true", props.get(SMTP_ENABLE_TLS));
    assertTrue(props.get(SMTP_SSL_SOCKETFACTORY) instanceof SSLSocketFactory);
  }
}
