package dtv.data2x.req;

import dtv.data2.access.IObjectId;
import dtv.service.req.IServiceRequest;

/**
 * Retrieve request / response. Retrievals are just specialized queries with internally defined qp and qr.
 * HINT: the provided model id encapsulates the actual model type
 */
public interface IRetrieveRequest<I extends IObjectId> extends IServiceRequest {

   /**
    * Fetch the id of a model to be retrieved; id must not be null.
    */
   I getModelId();
}
