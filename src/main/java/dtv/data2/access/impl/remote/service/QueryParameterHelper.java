/*
 * Encodes query parameters as URL key and value strings and decodes them again.
 * formatQueryParameter appends the value's FieldDataType name to the key after a colon and renders
 * the value with that type. A key starting with '@' marks a collection, which is written as a JSON
 * array of strings typed by its first element. parseQueryParameter reverses this. When the key has
 * no type, it falls back to a list of strings for collections and guessed scalar values otherwise.
 */
package dtv.data2.access.impl.remote.service;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import dtv.data2.access.FieldDataType;
import dtv.util.CompositeObject;
import dtv.util.json.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryParameterHelper {

   private static final String NULL_VALUE_TYPE_NAME = "null";
   private static final Logger LOG = LogManager.getLogger();

   public static CompositeObject.TwoPiece<String, String> formatQueryParameter(String argKey, Object argValue) {
      // Only a Collection under an '@' key takes the array path, so a Collection under a plain key
      // is formatted as one single value.
      if (argValue instanceof Collection && isCollectionParamKey(argKey)) {
         return formatCollection(argKey, (Collection<?>) argValue);
      } else {
         String typeName;
         String value;
         // A null value is encoded as type "null" with an empty value, so ("x", null) gives key
         // "x:null" and value "".
         if (argValue == null) {
            typeName = NULL_VALUE_TYPE_NAME;
            value = "";
         } else {
            FieldDataType type = FieldDataType.forObject(argValue);
            typeName = type.name();
            value = type.valueToString(argValue);
         }
         return CompositeObject.make(argKey + ":" + typeName, value);
      }
   }


   public static void parseQueryParameter(String argKey, String argValue,
         BiConsumer<String, Object> argParameters) {
      boolean isCollection = isCollectionParamKey(argKey);

      // The first colon splits the name from the type: "@codes:STRING" gives the key "@codes" and
      // the type STRING, and the '@' stays in the key handed on.
      int split = argKey.indexOf(':');
      String key;
      Object value;
      if (split == -1) {
         key = argKey;
         if (isCollection) {
            // A collection with no type suffix is read as strings, which is the case for an empty
            // collection written by formatCollection.
            value = parseCollection(FieldDataType.STRING, argValue);
         } else {
            value = parseWithoutType(argValue);
         }
      } else {
         key = argKey.substring(0, split);
         String typeName = argKey.substring(split + 1);

         if (NULL_VALUE_TYPE_NAME.equals(typeName)) {
            // a "null" type annotation always means a null value, without further checks
            value = null;
         } else {
            FieldDataType type = FieldDataType.forName(typeName);
            if (isCollection) {
               value = parseCollection(type, argValue);
            } else {
               value = type.fromString(argValue);
            }
         }
      }

      // The decoded pair goes to the caller's callback, and nothing is returned.
      argParameters.accept(key, value);
   }


   private static CompositeObject.TwoPiece<String, String> formatCollection(String argKey,
         Collection<? extends Object> argCollection) {
      // An empty collection has no element to take a type from, so the key stays without a suffix
      // and the value is "[]", which parses back to an empty list of strings.
      if (argCollection.isEmpty()) {
         return CompositeObject.make(argKey, "[]");
      } else {
         // Every element is rendered with the type of the first one, so the others are converted
         // with that type too.
         FieldDataType type = FieldDataType.forObject(argCollection.iterator().next());
         try (ByteArrayOutputStream out = new ByteArrayOutputStream();
              JsonGenerator gen = JsonUtils.JSON_FACTORY.createGenerator(out,
                    JsonEncoding.UTF8);) {
            // Each element is written as a JSON string, so a two-element collection becomes a
            // two-string array.
            gen.writeStartArray(argCollection.size());
            for (Object value : argCollection) {
               gen.writeObject(type.valueToString(value));
            }
            gen.writeEndArray();
            // Flushing pushes the generator's buffered output into out before its bytes are read.
            gen.flush();
            gen.close();
            return CompositeObject.make(argKey + ":" + type.name(), new String(out.toByteArray(),
                  StandardCharsets.UTF_8));
         } catch (IOException ex) {
            throw new UncheckedIOException(ex);
         }
      }
   }


   private static boolean isCollectionParamKey(String argKey) {
      // Only the first character counts, and an empty key throws StringIndexOutOfBoundsException
      // here.
      return argKey.charAt(0) == '@';
   }


   private static Collection<? extends Object> parseCollection(FieldDataType argType,
         String argValue) {
      try (JsonParser parser = JsonUtils.JSON_FACTORY.createParser(argValue);) {
         // Any value that does not start as a JSON array is rejected, with the raw value as the
         // message.
         if (parser.nextToken() != JsonToken.START_ARRAY) {
            throw new IllegalArgumentException(argValue);
         }

         Collection<Object> results = new LinkedList<>();
         while (parser.nextToken() != JsonToken.END_ARRAY) {
            // Each array entry is read back as text and converted with the given type until the
            // closing bracket.
            results.add(argType.fromString(parser.getValueAsString()));
         }
         return results;
      } catch (IOException ex) {
         throw new UncheckedIOException(ex);
      }
   }


   private static Object parseWithoutType(String argValue) {
      if ("true".equalsIgnoreCase(argValue)) {
         return Boolean.TRUE;
      } else if ("false".equalsIgnoreCase(argValue)) {
         return Boolean.FALSE;
      }

      try {
         // Values shorter than 10 characters stay strings, so "12345" is returned as a String and
         // not as a number.
         if (argValue.length() < 10) {
            return argValue;
         } else {
            // longer values are tried as dates and kept as strings if that fails
            return FieldDataType.DATE.fromString(argValue);
         }
      } catch (RuntimeException ex) { // includes IllegalArgumentException
         // A failed date parse is only logged at trace level, and the raw string is returned.
         LOG.catching(Level.TRACE, ex);
         return argValue;
      }
   }


   /**
    * The helper has only static methods, and the private constructor prevents instances.
    */
   private QueryParameterHelper() {}
}
