package dtv.data2.access;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * The types a field or query parameter value can have, with their text forms.
 */
public enum FieldDataType {
   STRING {
      @Override
      public Object fromString(String argValue) {
         return argValue;
      }
   },
   INTEGER {
      @Override
      public Object fromString(String argValue) {
         return Integer.valueOf(argValue);
      }
   },
   LONG {
      @Override
      public Object fromString(String argValue) {
         return Long.valueOf(argValue);
      }
   },
   /** Written as Instant.toString gives it. */
   DATE {
      @Override
      public Object fromString(String argValue) {
         try {
            return Date.from(Instant.parse(argValue));
         } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException(argValue, ex);
         }
      }

      @Override
      public String valueToString(Object argValue) {
         return ((Date) argValue).toInstant().toString();
      }
   };

   /**
    * @param argValue a value
    * @return the type of the value
    * @throws IllegalArgumentException for a value of no known type
    */
   public static FieldDataType forObject(Object argValue) {
      if (argValue instanceof String) {
         return STRING;
      } else if (argValue instanceof Integer) {
         return INTEGER;
      } else if (argValue instanceof Long) {
         return LONG;
      } else if (argValue instanceof Date) {
         return DATE;
      }
      throw new IllegalArgumentException("No field data type for " + argValue.getClass().getName());
   }

   /**
    * @param argName a type name
    * @return the type of that name
    */
   public static FieldDataType forName(String argName) {
      return valueOf(argName);
   }

   /**
    * @param argValue the text form of a value
    * @return the value
    * @throws IllegalArgumentException when the text is not a value of this type
    */
   public abstract Object fromString(String argValue);

   /**
    * @param argValue a value of this type
    * @return its text form
    */
   public String valueToString(Object argValue) {
      return argValue.toString();
   }
}
