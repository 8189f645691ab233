package dtv.data2.access.impl;

import dtv.data2.access.IDataAccessObject;
import dtv.data2.access.IObjectId;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data access object of every model: its model class, DTX type, key fields, field values,
 * object state and the data source it came from.
 */
public class DataAccessObject implements IDataAccessObject {

   private final String _modelClassName;
   private final String _dtxTypeName;
   private final String[] _keyFieldNames;
   private final Map<String, Object> _values = new LinkedHashMap<>();
   private int _objectState = DaoState.NEW.intVal();
   private String _dataSourceName;

   public DataAccessObject(String argModelClassName, String argDtxTypeName, String... argKeyFieldNames) {
      _modelClassName = argModelClassName;
      _dtxTypeName = argDtxTypeName;
      _keyFieldNames = argKeyFieldNames;
   }

   public String getModelClassName() {
      return _modelClassName;
   }

   @Override
   public IObjectId getObjectId() {
      Object[] keyValues = new Object[_keyFieldNames.length];
      for (int i = 0; i < keyValues.length; i++) {
         keyValues[i] = _values.get(_keyFieldNames[i]);
      }
      return new ObjectId(_dtxTypeName, keyValues);
   }

   @Override
   public int getObjectState() {
      return _objectState;
   }

   @Override
   public void setObjectState(int argState) {
      _objectState = argState;
   }

   public String getDataSourceName() {
      return _dataSourceName;
   }

   public void setDataSourceName(String argDataSourceName) {
      _dataSourceName = argDataSourceName;
   }

   /**
    * @return the field values by name, in the order they were set
    */
   public Map<String, Object> getValues() {
      return _values;
   }

   public Object getValue(String argFieldName) {
      return _values.get(argFieldName);
   }

   public void setValue(String argFieldName, Object argValue) {
      _values.put(argFieldName, argValue);
   }
}
