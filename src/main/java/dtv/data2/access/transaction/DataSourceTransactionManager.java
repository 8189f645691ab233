package dtv.data2.access.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commits or rolls back the data sources registered under a transaction.
 */
public class DataSourceTransactionManager {

   private static final DataSourceTransactionManager INSTANCE = new DataSourceTransactionManager();

   public static DataSourceTransactionManager getInstance() {
      return INSTANCE;
   }

   private final Map<TransactionToken, List<ITransactionalDataSource>> _sources =
         new ConcurrentHashMap<>();

   private DataSourceTransactionManager() {
   }

   /**
    * Has the data source take part in the transaction.
    */
   public void registerDataSource(TransactionToken argTransToken, ITransactionalDataSource argSource) {
      _sources.computeIfAbsent(argTransToken, t -> new ArrayList<>()).add(argSource);
   }

   /**
    * Runs phase 1 on each registered source, rolling all of them back when one fails, then phase 2.
    */
   public void commit(TransactionToken argTransToken) {
      List<ITransactionalDataSource> sources = _sources.get(argTransToken);
      if (sources == null) {
         return;
      }
      try {
         for (ITransactionalDataSource source : sources) {
            source.commitPhase1(argTransToken);
         }
      } catch (RuntimeException ex) {
         rollback(argTransToken);
         throw ex;
      }
      _sources.remove(argTransToken);
      for (ITransactionalDataSource source : sources) {
         source.commitPhase2(argTransToken);
      }
   }

   /**
    * Rolls back each registered source.
    */
   public void rollback(TransactionToken argTransToken) {
      List<ITransactionalDataSource> sources = _sources.remove(argTransToken);
      if (sources != null) {
         for (ITransactionalDataSource source : sources) {
            source.rollback(argTransToken);
         }
      }
   }
}
