package dtv.data2x;

import dtv.data2.access.IQueryResult;
import dtv.data2x.model.IDataModelFactory;
import dtv.data2x.req.IPersistRequest;
import dtv.data2x.req.IPersistResponse;
import dtv.data2x.req.IQueryRequest;
import dtv.data2x.req.IQueryResponse;
import dtv.data2x.req.IRetrieveRequest;
import dtv.data2x.req.IRetrieveResponse;
import dtv.data2x.req.IUpdateRequest;
import dtv.data2x.req.IUpdateResponse;
import dtv.service.IService;
import dtv.service.ServiceException;

/**
 * This facade is the place to use most Data services from.
 */
public interface IDataServices
    extends IDataModelFactory, IService {

  /**
   * Executes a <em>simple</em> query and blocks until the response comes back.
   * @param <R> query result type
   * @param <QOA> query response type
   * @param request request data
   * @return response information
   * @throws ServiceException if a problem occurs executing the query
   */
  <R extends IQueryResult, QOA extends IQueryResponse<R>> QOA browse(IQueryRequest<R> request)
      throws ServiceException;

  /**
   * Saves the provided data and blocks until all the changes are committed.
   * @param request request data
   * @return response information
   * @throws ServiceException if a problem occurs saving the data
   */
  IPersistResponse persist(IPersistRequest<?> request)
      throws ServiceException;

  /**
   * Retrieves information and blocks on the result.
   * @param <ROA> response type
   * @param request request data
   * @return response information
   * @throws ServiceException if a problem occurs retrieving the data
   */
  <ROA extends IRetrieveResponse<?>> ROA retrieve(IRetrieveRequest<?> request)
      throws ServiceException;

  /**
   * Executes a query and blocks until the response comes back.
   * @param <R> query result type
   * @param <QOA> query response type
   * @param request request data
   * @return response information
   * @throws ServiceException if a problem occurs executing the query
   */
  <R extends IQueryResult, QOA extends IQueryResponse<R>> QOA search(IQueryRequest<R> request)
      throws ServiceException;

  /**
   * Makes a change to persisted data.
   * @param request request data
   * @return response information
   * @throws ServiceException if a problem occurs updating the data
   */
  IUpdateResponse update(IUpdateRequest request)
      throws ServiceException;
}
