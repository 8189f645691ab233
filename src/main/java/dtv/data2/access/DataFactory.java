package dtv.data2.access;

import dtv.data2.access.impl.AbstractPersistenceStrategy;
import dtv.data2.access.impl.IDataModelImpl;
import dtv.data2.access.query.QueryToken;
import dtv.data2.access.transaction.DataSourceTransactionManager;
import dtv.data2.access.transaction.TransactionToken;

import java.util.List;
import java.util.Map;

/**
 * Looks objects up and makes them persistent through the persistence strategy the program hands
 * in.
 */
public class DataFactory {

   private static AbstractPersistenceStrategy _persistenceStrategy;

   /**
    * @param argStrategy the strategy lookups and persists go through
    */
   public static void setPersistenceStrategy(AbstractPersistenceStrategy argStrategy) {
      _persistenceStrategy = argStrategy;
   }

   /**
    * Runs a query.
    * @param argQueryKey the query
    * @param argParams its parameters
    * @return the results, empty when nothing is found
    */
   @SuppressWarnings("unchecked")
   public static <T> List<T> getObjectByQueryNoThrow(IQueryKey<T> argQueryKey,
         Map<String, Object> argParams) {
      Object results =
            _persistenceStrategy.getObjectByQuery(argQueryKey.getQueryId(), argParams, new QueryToken());
      return (results == null) ? new QueryResultList<>() : (List<T>) results;
   }

   /**
    * Makes a model (through its data access object) or a query request persistent in a
    * transaction of its own, rolled back on failure.
    * @param argPersistable the model or query request
    */
   public static void makePersistent(IPersistable argPersistable) {
      IPersistable persistable = (argPersistable instanceof IDataModelImpl)
            ? ((IDataModelImpl) argPersistable).getDAO()
            : argPersistable;
      TransactionToken token = new TransactionToken();
      DataSourceTransactionManager manager = DataSourceTransactionManager.getInstance();
      try {
         _persistenceStrategy.makePersistent(token, persistable);
         manager.commit(token);
      } catch (RuntimeException ex) {
         manager.rollback(token);
         throw ex;
      }
   }

   private DataFactory() {
   }
}
