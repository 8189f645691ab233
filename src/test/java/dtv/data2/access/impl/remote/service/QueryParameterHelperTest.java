/*
 * Checks QueryParameterHelper both ways: formatQueryParameter turns a key and value into a key
 * carrying a ":TYPE" suffix plus a text value, and parseQueryParameter turns such a pair back into
 * a typed value handed to a callback. roundTrip chains the two, and parse gathers the callback
 * results into a map, so a test can check both the formatted key and the value that comes back.
 */
package dtv.data2.access.impl.remote.service;

import static org.junit.jupiter.api.Assertions.*;

import dtv.util.CompositeObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryParameterHelperTest {

  static Map<String, Object> roundTrip(String argKey, Object argValue) {
    CompositeObject.TwoPiece<String, String> formatted =
        QueryParameterHelper.formatQueryParameter(argKey, argValue);
    return parse(formatted.a(), formatted.b());
  }

  static Map<String, Object> parse(String argKey, String argValue) {
    Map<String, Object> parsed = new HashMap<>();
    // A HashMap is used because it accepts null values, which the ":null" case needs in order to
    // be seen as a present key with a null value.
    QueryParameterHelper.parseQueryParameter(argKey, argValue, parsed::put);
    return parsed;
  }

  @Test
  void typedValuesNullsAndCollectionsSurviveBothDirections() {
    Date date = new Date(1_700_000_000_123L);
    assertEquals("argDate:DATE", QueryParameterHelper.formatQueryParameter("argDate", date).a());
    assertEquals(Map.of("argDate", date), roundTrip("argDate", date));
    assertEquals(Map.of("argId", 7L), roundTrip("argId", 7L));

    CompositeObject.TwoPiece<String, String> nullValue = QueryParameterHelper.formatQueryParameter("argX", null);
    assertEquals("argX:null", nullValue.a());
    assertTrue(parse(nullValue.a(), nullValue.b()).containsKey("argX"));
    assertNull(parse(nullValue.a(), nullValue.b()).get("argX"));

    CompositeObject.TwoPiece<String, String> ids = QueryParameterHelper.formatQueryParameter("@argIds", List.of(1, 2));
    assertEquals("@argIds:INTEGER", ids.a());
    // The parsed collection is copied into a List so that it compares by order and content,
    // whatever collection type the parser returns; an "@" key takes its type suffix from the
    // element type.
    assertEquals(List.of(1, 2), List.copyOf((Collection<?>) parse(ids.a(), ids.b()).get("@argIds")));
    assertEquals(List.of(), List.copyOf((Collection<?>) roundTrip("@argIds", List.of()).get("@argIds")));
  }

  @Test
  void untypedValuesBecomeBooleansDatesOrStrings() {
    assertEquals(Boolean.TRUE, parse("argFlag", "TRUE").get("argFlag"));
    assertEquals(Boolean.FALSE, parse("argFlag", "false").get("argFlag"));
    assertEquals(new Date(0), parse("argWhen", "1970-01-01T00:00:00Z").get("argWhen"));
    // A text that does not parse as an instant stays a String, and a numeric text without a type
    // suffix also stays a String rather than becoming a number.
    assertEquals("2026-13-45 bad", parse("argWhen", "2026-13-45 bad").get("argWhen"));
    assertEquals("12345", parse("argCode", "12345").get("argCode"));
    // With an explicit LONG suffix, a value that is not a number is rejected instead of falling
    // back to a String.
    assertThrows(IllegalArgumentException.class, () -> parse("argId:LONG", "seven"));
  }
}
