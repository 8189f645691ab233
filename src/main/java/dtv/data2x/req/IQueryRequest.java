package dtv.data2x.req;

import dtv.data2.access.IQueryKey;
import dtv.data2.access.IQueryResult;
import dtv.service.req.IServiceRequest;

import java.util.Map;

/**
 * Query request/response - an issued request gets mapped to a query key, allowing the latter behave like a
 * black-box method invoker. Such approach brings several advantages including: a) expressing particular queries
 * as strongly typed function calls and b) changing underlying query implementation over time without changing
 * the request/response API.
 */
public interface IQueryRequest<R extends IQueryResult> extends IServiceRequest {
   /**
    * Fetch the query key mapping to the query implementation
    */
   IQueryKey<? extends R> getQueryKey();

   /**
    * Fetch the query parameters
    */
   Map<String, Object> getQueryParams();
}
