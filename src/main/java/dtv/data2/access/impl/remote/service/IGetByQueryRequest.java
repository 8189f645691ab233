/*
 * Lookup request that names a query by key and supplies its parameter values.
 */
package dtv.data2.access.impl.remote.service;

import java.util.Map;

public interface IGetByQueryRequest
      extends IDtxServiceRequest {

   String getQueryKey();

   Map<String, Object> getQueryParameters();
}
