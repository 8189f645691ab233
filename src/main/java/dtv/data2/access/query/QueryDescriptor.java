/*
 * Wraps one QueryType read from configuration; QueryFactory keys these descriptors by query name
 * for lookup.
 */
package dtv.data2.access.query;

import com.micros.xstore.config.query.QueryType;

/**
 * Holds one configured query.
 */
public class QueryDescriptor {

   private final QueryType _queryType;

   public QueryDescriptor(QueryType argQueryType) {
      _queryType = argQueryType;
   }

   public QueryType getQueryType() {
      return _queryType;
   }
}
