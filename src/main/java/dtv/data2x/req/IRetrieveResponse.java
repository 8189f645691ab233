package dtv.data2x.req;

import dtv.data2.access.IDataModel;
import dtv.service.req.IServiceResponse;

/**
 * Retrieve request/response - an issued request gets mapped to a query id, allowing the latter behave like a
 * black-box method invoker. Such approach brings several advantages, e.g. a) expressing particular queries
 * as strongly typed function calls and b) changing underlying query implementation over time without changing
 * the request/response API.
 * HINT: the provided model id encapsulates the actual model type
 */
public interface IRetrieveResponse<M extends IDataModel> extends IServiceResponse {

   /**
    * Fetch the retrieved model from the response; might be null if not retrieved
    */
   M getResult();
}
