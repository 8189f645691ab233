/*
 * Carries a query id to lookups; the result class only sets the key's type and is discarded.
 */
package dtv.data2.access;

/**
 * Default query key.
 */
public class QueryKey<T> implements IQueryKey<T> {

   private final String _queryId;

   public QueryKey(String argQueryId, Class<T> argResultClass) {
      _queryId = argQueryId;
   }

   @Override
   public String getQueryId() {
      return _queryId;
   }
}
