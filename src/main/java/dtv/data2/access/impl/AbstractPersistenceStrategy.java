package dtv.data2.access.impl;

import dtv.data2.access.IDataModel;
import dtv.data2.access.IDataModelRelationship;
import dtv.data2.access.IObjectId;
import dtv.data2.access.IPersistable;
import dtv.data2.access.query.QueryToken;
import dtv.data2.access.transaction.TransactionToken;

import java.util.Map;
import java.util.Properties;

/**
 * Base of the strategies that look objects up in, and persist them to, one data source.
 */
public abstract class AbstractPersistenceStrategy {

   private String _dataSourceName;
   private Properties _properties;

   public String getDataSourceName() {
      return _dataSourceName;
   }

   public void setDataSourceName(String argName) {
      _dataSourceName = argName;
   }

   public Properties getProperties() {
      return _properties;
   }

   public void setProperties(Properties argProps) {
      _properties = argProps;
   }

   /**
    * Makes the object persistent under the transaction.
    * @param argTransToken the transaction
    * @param argPersistable the object
    */
   public void makePersistent(TransactionToken argTransToken, IPersistable argPersistable) {
      makePersistentImpl(argTransToken, argPersistable);
   }

   public abstract IDataModel getObjectById(IObjectId argId, QueryToken argQueryToken);

   public abstract Object getObjectByQuery(String argKey, Map<String, Object> argParams,
         QueryToken argQueryToken);

   public abstract Object getObjectByRelationship(IDataModelRelationship argRel,
         QueryToken argQueryToken);

   public abstract int getTimeout();

   public abstract boolean isFullGraphPersisted();

   public abstract boolean isFullGraphProvided();

   protected abstract void makePersistentImpl(TransactionToken argTransToken,
         IPersistable argPersistable);

   /**
    * @param argRel a relationship
    * @return the id of the object it leads to
    */
   protected IObjectId getChildObjectIdForRelationship(IDataModelRelationship argRel) {
      return argRel.getChildObjectId();
   }
}
