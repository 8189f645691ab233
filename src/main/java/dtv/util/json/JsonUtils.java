package dtv.util.json;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * JSON helpers.
 */
public final class JsonUtils {

  /** The factory of JSON parsers and generators. */
  public static final JsonFactory JSON_FACTORY = new JsonFactory();

  private JsonUtils() {}
}
