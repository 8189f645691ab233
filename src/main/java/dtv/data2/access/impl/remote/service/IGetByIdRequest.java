/*
 * Lookup request that identifies one record by its object id.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IObjectId;

public interface IGetByIdRequest extends IDtxServiceRequest {

   IObjectId getId();
}
