/*
 * Turns each persistence call into a typed request stamped with the current data source name and
 * hands it to a handler found by service type. Lookups return the service's lookup response, while
 * persist and replicate return its plain response. Every call goes through invoke, which fetches
 * the handler each time and logs, then rethrows, runtime failures unchanged. The name is set from
 * outside and is null on requests built before it is set.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IDataModel;
import dtv.data2.access.IObjectId;
import dtv.data2.access.IPersistable;
import dtv.data2.access.IQueryResultList;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.IServiceHandlerFactory;
import dtv.servicex.ServiceType;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XcenterPersistenceServicesImpl implements IXcenterPersistenceServices {

  /**
   * Each ServiceType pairs a request type with its response type and a service name, so invoke
   * returns the matching response type without casts.
   */
  private static final ServiceType<IGetByIdRequest, ILookupServiceResponse<IDataModel>> GET_BY_ID
      = new ServiceType<>("DTX_GET_BY_ID");
  private static final ServiceType<IGetByQueryRequest, ILookupServiceResponse<IQueryResultList<?>>> GET_BY_QUERY
      = new ServiceType<>("DTX_GET_BY_QUERY");
  private static final ServiceType<IPersistServiceRequest, IServiceResponse> PERSIST
      = new ServiceType<>("DTX_PERSIST");
  private static final ServiceType<IReplicateServiceRequest, IServiceResponse> REPLICATE
      = new ServiceType<>("DTX_REPLICATE");

  private static final Logger LOG = LogManager.getLogger();

  @Inject
  private IServiceHandlerFactory _serviceHandlerFactory;

  /**
   * Copied onto every request this class builds; null until setDataSourceName is called.
   */
  private String _dataSourceName;

  @Override
  public ILookupServiceResponse<IDataModel> getById(IObjectId argId) {
    GetByIdRequest req = new GetByIdRequest();
    req.setDataSourceName(_dataSourceName);
    req.setId(argId);

    return invoke(GET_BY_ID, req);
  }

  @Override
  public ILookupServiceResponse<IQueryResultList<?>> getByQuery(String argKey,
      Map<String, Object> argParams) {
    GetByQueryRequest req = new GetByQueryRequest();
    req.setDataSourceName(_dataSourceName);
    req.setQueryKey(argKey);
    req.setQueryParameters(argParams);

    return invoke(GET_BY_QUERY, req);
  }

  @Override
  public IServiceResponse persist(List<IPersistable> argPersistables) {
    PersistServiceRequest req = new PersistServiceRequest(argPersistables);
    req.setDataSourceName(_dataSourceName);

    return invoke(PERSIST, req);
  }

  @Override
  public IServiceResponse replicate(List<IPersistable> argPersistables, long argOrganizationId,
      int argRetailLocationId, long argWorkstationId, String argTimestamp) {
    // The workstation id is a long and the retail location an int; the timestamp string is passed
    // through unchanged, null included.
    ReplicateServiceRequest req = new ReplicateServiceRequest(argPersistables);
    req.setDataSourceName(_dataSourceName);
    req.setOrganizationId(argOrganizationId);
    req.setRetailLocationId(argRetailLocationId);
    req.setWorkstationId(argWorkstationId);
    req.setCreationTimestamp(argTimestamp);

    return invoke(REPLICATE, req);
  }

  @Override
  public void setDataSourceName(String argDataSourceName) {
    _dataSourceName = argDataSourceName;
  }

  private <REQ extends IDtxServiceRequest, RESP extends IServiceResponse> RESP invoke(
      ServiceType<REQ, RESP> argType, REQ argRequest) {
    try {
      // The handler is fetched on every call, not cached, so whatever the factory returns at that
      // moment is used.
      IServiceHandler<REQ, RESP> handler = _serviceHandlerFactory.getServiceHandler(argType);
      return handler.handleService(argRequest, argType);
    } catch (RuntimeException ex) {
      // LOG.throwing logs at debug level and returns the same exception, so callers see the
      // original error, not a wrapper.
      throw LOG.throwing(Level.DEBUG, ex);
    }
  }

}
