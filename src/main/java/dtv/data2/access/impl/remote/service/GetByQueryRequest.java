/*
 * Request for a named query, in which the key selects the query and the map supplies its
 * arguments. GetByQueryServiceHandler turns each map entry into a typed URL query parameter, and
 * the map reference is stored as passed.
 */
package dtv.data2.access.impl.remote.service;

import java.util.Map;

public class GetByQueryRequest
      extends AbstractDtxServiceRequest
      implements IGetByQueryRequest {

   private String _queryKey;

   private Map<String, Object> _queryParameters;

   @Override
   public String getQueryKey() {
      return _queryKey;
   }


   @Override
   public Map<String, Object> getQueryParameters() {
      return _queryParameters;
   }


   public void setQueryKey(String argQueryKey) {
      _queryKey = argQueryKey;
   }


   public void setQueryParameters(Map<String, Object> argQueryParameters) {
      _queryParameters = argQueryParameters;
   }
}
