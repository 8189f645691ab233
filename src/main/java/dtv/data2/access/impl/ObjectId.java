/*
 * Identifies an object by its DTX type plus its key values, kept in the order given; validate
 * needs every key to be non-null, and the text form joins each key's FieldDataType string with
 * "::".
 */
package dtv.data2.access.impl;

import dtv.data2.access.FieldDataType;
import dtv.data2.access.IObjectId;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An object id made of a DTX type name and key values.
 */
public class ObjectId implements IObjectId {

   private final String _dtxTypeName;
   private final Object[] _keyValues;

   public ObjectId(String argDtxTypeName, Object... argKeyValues) {
      _dtxTypeName = argDtxTypeName;
      _keyValues = argKeyValues;
   }

   @Override
   public String getDtxTypeName() {
      return _dtxTypeName;
   }

   @Override
   public boolean validate() {
      return Arrays.stream(_keyValues).allMatch(Objects::nonNull);
   }

   @Override
   public String toString() {
      // A null key becomes an empty segment, so keys ("A", null, 5) print as "A::::5"; a key of no
      // known type makes forObject throw IllegalArgumentException.
      return Arrays.stream(_keyValues)
            .map(v -> v == null ? "" : FieldDataType.forObject(v).valueToString(v))
            .collect(Collectors.joining("::"));
   }
}
