package dtv.data2.access.impl;

/**
 * Base of the models: each holds a data access object and names its type and key fields.
 */
public abstract class AbstractDataModel implements IDataModelImpl {

   private final DataAccessObject _dao;

   /**
    * @param argDtxTypeName the DTX type of the model
    * @param argKeyFieldNames the names of its key fields
    */
   protected AbstractDataModel(String argDtxTypeName, String... argKeyFieldNames) {
      _dao = new DataAccessObject(getClass().getName(), argDtxTypeName, argKeyFieldNames);
   }

   @Override
   public DataAccessObject getDAO() {
      return _dao;
   }

   protected Object getValue(String argFieldName) {
      return _dao.getValue(argFieldName);
   }

   protected void setValue(String argFieldName, Object argValue) {
      _dao.setValue(argFieldName, argValue);
   }
}
