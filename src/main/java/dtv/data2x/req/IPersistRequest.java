package dtv.data2x.req;

import dtv.data2.access.IPersistable;
import dtv.service.req.IServiceRequest;

import java.util.Collection;

/**
 * Upsert persist request/response - create or alter one or more models supplied in the request
 */
public interface IPersistRequest<M extends IPersistable> extends IServiceRequest {

   /**
    * Fetch the models to be created or updated by this request
    */
   Collection<? extends M> getModelsToPersist();
}
