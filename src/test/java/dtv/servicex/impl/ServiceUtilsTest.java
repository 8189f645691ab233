/*
 * Checks the two-way date conversions of ServiceUtils, including nulls, and that NoOpHandler
 * answers null while AuthorizationServiceNOImpl refuses every header request.
 */
package dtv.servicex.impl;

import static org.junit.jupiter.api.Assertions.*;

import dtv.servicex.impl.auth.AuthorizationServiceNOImpl;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.jupiter.api.Test;

class ServiceUtilsTest {

  @Test
  void datesConvertBothWaysKeepingTheInstantOrDroppingTheZone() {
    Date date = new Date(1_700_000_000_123L);
    XMLGregorianCalendar xml = ServiceUtils.toWebServiceDate(date);
    // getTimezone is in minutes and getOffset in milliseconds, so an offset of 3,600,000 ms must
    // show as 60.
    assertEquals(TimeZone.getDefault().getOffset(date.getTime()) / 60_000, xml.getTimezone());
    // Date equality compares milliseconds, so this passes only if the .123 fraction survives the
    // round trip.
    assertEquals(date, ServiceUtils.toJavaDate(xml));
    // Without a zone the XML form is the local wall-clock time with no offset suffix, the same
    // text LocalDateTime prints.
    assertEquals(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toString(),
        ServiceUtils.toWebServiceDateIgnoreTimezone(date).toXMLFormat());
    assertNull(ServiceUtils.toJavaDate(null));
    assertNull(ServiceUtils.toWebServiceDateIgnoreTimezone(null));
  }

  @Test
  void noOpHandlerAnswersNothingAndTheFallbackAuthorizationRefuses() {
    assertNull(new NoOpHandler().handleService(null, null));
    IAuthorizationService authorization = new AuthorizationServiceNOImpl();
    URI uri = URI.create("http://127.0.0.1/");
    assertThrows(UnsupportedOperationException.class, () -> authorization.getAuthorizationHeader(uri));
    assertThrows(UnsupportedOperationException.class, () -> authorization.getAuthorizationHeader(uri, "k"));
  }
}
