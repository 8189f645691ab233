/*
 * Service response carrying one found object, which the handler sets and callers read.
 */
package dtv.data2.access.impl.remote.service;

import dtv.service.req.IServiceResponse;

public interface ILookupServiceResponse<O> extends IServiceResponse {

   void setFoundObject(O argFoundObject);

   O getFoundObject();
}
