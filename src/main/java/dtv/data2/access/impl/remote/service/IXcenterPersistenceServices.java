/*
 * Declares the remote persistence operations: lookup by object id or by named query, persisting
 * and replicating persistables, and choosing the data source. Lookups return their result inside a
 * lookup response. Persist and replicate return a plain service response.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IDataModel;
import dtv.data2.access.IObjectId;
import dtv.data2.access.IPersistable;
import dtv.data2.access.IQueryResultList;
import dtv.service.IService;
import dtv.service.req.IServiceResponse;

import java.util.List;
import java.util.Map;

public interface IXcenterPersistenceServices extends IService {

   ILookupServiceResponse<IDataModel> getById(IObjectId argId);

   ILookupServiceResponse<IQueryResultList<?>> getByQuery(String argQueryKey,
         Map<String, Object> argQueryParams);

   IServiceResponse persist(List<IPersistable> argPersistables);

   IServiceResponse replicate(List<IPersistable> argPersistables, long argOrganizationId,
         int argRetailLocationId, long argWorkstationId, String argTimeStamp);

   void setDataSourceName(String argDataSourceName);

}
