package dtv.data2.access;

/**
 * Identifies one persistent object: its DTX type and its key values.
 */
public interface IObjectId {

   String getDtxTypeName();

   /**
    * @return true when every key value is set
    */
   boolean validate();

   /**
    * @return the key values as FieldDataType strings joined by "::"
    */
   @Override
   String toString();
}
