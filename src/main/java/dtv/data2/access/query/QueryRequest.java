package dtv.data2.access.query;

import dtv.data2.access.IPersistable;
import dtv.data2.access.IQueryKey;

import java.util.Map;

/**
 * A changing query with its parameters, run on the data source when persisted.
 */
public class QueryRequest implements IPersistable {

   private final IQueryKey<?> _queryKey;
   private final Map<String, Object> _params;

   public QueryRequest(IQueryKey<?> argQueryKey, Map<String, Object> argParams) {
      _queryKey = argQueryKey;
      _params = argParams;
   }

   public IQueryKey<?> getQueryKey() {
      return _queryKey;
   }

   public Map<String, Object> getParams() {
      return _params;
   }
}
