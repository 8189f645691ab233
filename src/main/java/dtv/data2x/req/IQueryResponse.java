/*
 * Response to a query request, holding a list of results of the query's result type.
 */
package dtv.data2x.req;

import dtv.data2.access.IQueryResult;
import dtv.service.req.IServiceResponse;

import java.util.List;

public interface IQueryResponse<R extends IQueryResult> extends IServiceResponse {

   /**
    * Query response result
    */
   List<? extends R> getResults();
}
