/*
 * Queues persistable objects per transaction token and sends each batch to a remote service in one
 * call during commit phase one, as either a plain persist or a replicate request; lookups by id,
 * query or relationship go straight to the service. makePersistentImpl fills the per-token list
 * and registers this strategy with the transaction manager, then commitPhase1 or rollback removes
 * that list, so each token's batch is sent or dropped once. The message type is fixed on first
 * use: PERSIST, unless setForReplication(true) already set REPLICATE. Service failures come back
 * as retry or failover exceptions carrying the data source name.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.IPersistenceDefaults;
import dtv.data2.access.IDataAccessObject;
import dtv.data2.access.IDataModel;
import dtv.data2.access.IDataModelRelationship;
import dtv.data2.access.IObjectId;
import dtv.data2.access.IPersistable;
import dtv.data2.access.exception.DtxException;
import dtv.data2.access.exception.FailoverException;
import dtv.data2.access.exception.RetryException;
import dtv.data2.access.exception.ServletFailoverException;
import dtv.data2.access.impl.AbstractPersistenceStrategy;
import dtv.data2.access.impl.IReplicationPersistenceStrategy;
import dtv.data2.access.query.QueryRequest;
import dtv.data2.access.query.QueryToken;
import dtv.data2.access.transaction.DataSourceTransactionManager;
import dtv.data2.access.transaction.ITransactionalDataSource;
import dtv.data2.access.transaction.TransactionToken;
import dtv.service.NotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persists objects into the service, it also handles life cycle and transaction boundaries.
 *
 */
public class ServicePersistenceStrategy extends AbstractPersistenceStrategy implements ITransactionalDataSource,
    IReplicationPersistenceStrategy {

  /**
   * Key read by setProperties; its value must parse as an int, or Integer.parseInt throws.
   */
  public static final String PROP_TIMEOUT = "Timeout";

  private static final int DEFAULT_TIMEOUT = 30000;

  /**
   * Returns the "WORKSTATION_ID_PROPERTY" value as a long and calls the supplier only when that
   * key is absent; a non-numeric value makes Long.parseLong throw NumberFormatException.
   */
  private static long getWorkstationId(Map<String, String> argLookup, Supplier<Long> argDefault) {
    String v = argLookup.get("WORKSTATION_ID_PROPERTY");

    if (v == null) {
      return argDefault.get();
    } else {
      return Long.parseLong(v);
    }
  }

  private static enum MessageType{
    /**
     * Leave as null causes it to default to persist, unless its for replication, which is set.
     */
    NOT_SPECIFIED,
    LOOKUP,
    PERSIST,
    REPLICATE;
  }

  private static final Logger LOG = LogManager.getLogger();

  /**
   * Batches awaiting commit, keyed by transaction token; an entry lives from the first
   * makePersistentImpl call for a token until commitPhase1 or rollback removes it.
   */
  private final Map<TransactionToken, List<IPersistable>> _makePersistentTransactions = new HashMap<>();

  private int _timeout = DEFAULT_TIMEOUT;

  /**
   * Null until the first persist call or setForReplication(true); once set, setMessageTypeIfNull
   * leaves it alone and only setMessageType replaces it.
   */
  private MessageType _messageType;

  @Inject
  private IXcenterPersistenceServices _xcenterPersistenceServices;

  @Inject
  private IPersistenceDefaults _persistenceDefaults;

  /**
   * {@inheritDoc}
   */
  @Override
  public void commitPhase1(TransactionToken argTransToken) {
    // Locks in PERSIST when no replication flag was set, so this and later commits on this
    // instance send persist requests.
    setMessageTypeIfNull(MessageType.PERSIST);
    // The batch is removed before the service call, so it is not sent again for this token even if
    // the call below fails.
    List<IPersistable> persistables = getPendingPersistables(argTransToken);
    try {
      MessageType messageType = getMessageType(MessageType.PERSIST);
      if (messageType == MessageType.REPLICATE) {
        Map<String, String> props = argTransToken.getProperties();

        // Replication stamps the batch with the organization and retail location from the
        // defaults, a workstation id from the token with the defaults as fallback, and the token's
        // "TIMESTAMP_PROPERTY" value, which is null if absent.
        _xcenterPersistenceServices.replicate(persistables,
            _persistenceDefaults.getOrganizationId(),
            _persistenceDefaults.getRetailLocationId(),
            getWorkstationId(props, () -> _persistenceDefaults.getWorkstationId()),
            props.get("TIMESTAMP_PROPERTY"));
      } else {
        _xcenterPersistenceServices.persist(persistables);
      }
    } catch (RuntimeException ex) {
      // Retry and failover causes are rethrown first as their own types; only other errors reach
      // the branch below.
      checkException(ex);
      if (ex instanceof ServletFailoverException) {
        throw ex;
      } else {
        LOG.error("Could not persist data via DTX Service.  "
            + "THIS IS NOT A CONNECTION FAILOVER, but we will throw a failover so local sources "
            + "will be tried.", ex);
        // Every other error is wrapped as a servlet failover carrying this data source name, even
        // when the connection itself worked.
        throw ServletFailoverException.getNewException(ex, this.getDataSourceName());
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void commitPhase2(TransactionToken argTransToken) {
    // we persisted it in commitPhase1 so we don't care.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDataModel getObjectById(IObjectId argId, QueryToken argQueryToken) {
    try {
      // A not-found result becomes null instead of an error; other runtime failures become retry
      // or failover exceptions.
      return _xcenterPersistenceServices.getById(argId).getFoundObject();
    } catch (NotFoundException ex) {
      LOG.catching(Level.DEBUG, ex);
      return null;
    } catch (RuntimeException ex) {
      checkException(ex);
      // makeFailoverException logs and returns the exception, so this throw is what ends the call.
      throw makeFailoverException(ex, "getObjectById with id: " + argId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getObjectByQuery(String argKey, Map<String, Object> argParams,
      QueryToken argQueryToken) {
    try {
      // Same error mapping as getObjectById: not found gives null, other failures go through
      // checkException and then failover.
      return _xcenterPersistenceServices.getByQuery(argKey, argParams).getFoundObject();
    } catch (NotFoundException ex) {
      LOG.catching(Level.DEBUG, ex);
      return null;
    } catch (RuntimeException ex) {
      checkException(ex);
      throw makeFailoverException(ex, "getObjectByQuery with key: " + argKey);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Object getObjectByRelationship(IDataModelRelationship argRel,
      QueryToken argQueryToken) {
    // A missing or invalid child id returns null without contacting the service; a valid one goes
    // through getObjectById and its error handling.
    IObjectId id = getChildObjectIdForRelationship(argRel);
    if (id != null && id.validate()) {
      return getObjectById(id, argQueryToken);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTimeout() {
    return _timeout;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isFullGraphPersisted() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isFullGraphProvided() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void rollback(TransactionToken argTransToken) {
    // Removing the token's list drops the queued objects unsent; a later commit for that token
    // finds no batch.
    getPendingPersistables(argTransToken);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDataSourceName(String argName) {
    super.setDataSourceName(argName);
    // Forwarded because the service client puts this name on each request it builds.
    _xcenterPersistenceServices.setDataSourceName(argName);
  }

  @Override
  public void setForReplication(boolean argValue) {
    // Replication waits twice the current timeout, so the default 30000 becomes 60000. False
    // leaves the strategy persisting.
    if (argValue) {
      setTimeout(getTimeout() * 2);
      // REPLICATE set here wins over setMessageTypeIfNull, so commitPhase1 sends replicate
      // requests; calling this again doubles the timeout again, e.g. 30000 to 60000 to 120000.
      setMessageType(MessageType.REPLICATE);
    }
  }

  public void setMessageType(MessageType argMessageType) {
    this._messageType = argMessageType;
  }

  public void setMessageTypeIfNull(MessageType argMessageType) {
    if (_messageType == null) {
      _messageType = argMessageType;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setProperties(Properties argProps) {
    super.setProperties(argProps);
    // A missing Timeout falls back to 30000; this overwrites _timeout, so it undoes any doubling
    // from an earlier setForReplication call.
    setTimeout(Integer.parseInt(argProps.getProperty(PROP_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT))));
  }

  /**
   * {@inheritDoc}
   */
  public void setTimeout(int argTimeout) {
    _timeout = argTimeout;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void makePersistentImpl(TransactionToken argTransToken, IPersistable argPersistable) {
    setMessageTypeIfNull(MessageType.PERSIST);

    // Only data access objects and query requests are accepted; anything else is rejected before
    // it is queued or the source is registered.
    if (!(argPersistable instanceof IDataAccessObject)
            && !(argPersistable instanceof QueryRequest)) {
      throw new DtxException(
          "ServletPersistenceStrategy only supports persisting of IDataAccessObject's & QueryRequest's currently, not "
              + argPersistable.getClass()
                  .getName()
              + " This is a TODO and should be implemented.");
    }

    // The first object of an open batch creates its list and registers this strategy with the
    // transaction manager once per batch; later objects are only appended, duplicates included.
    if (_makePersistentTransactions.get(argTransToken) == null) {
      _makePersistentTransactions.put(argTransToken, new ArrayList<IPersistable>());
      DataSourceTransactionManager.getInstance().registerDataSource(argTransToken, this);
    }
    List<IPersistable> transaction = _makePersistentTransactions.get(argTransToken);
    transaction.add(argPersistable);
  }

  /**
   * Returns normally when the error is neither retryable nor a failover, leaving the caller to
   * decide.
   */
  private void checkException(RuntimeException argEx) {
    if (RetryException.isRetryException(argEx)) {
      throw RetryException.getNewException(argEx, this.getDataSourceName());
    } else if (FailoverException.isFailover(argEx)) {
      throw FailoverException.getNewException(argEx, this.getDataSourceName());
    }
  }

  private MessageType getMessageType(MessageType argDefault) {
    return _messageType == null ? argDefault : _messageType;
  }

  private List<IPersistable> getPendingPersistables(TransactionToken argTransactionToken) {
    // Removes as it returns, so each batch is handed out at most once; null if none is queued.
    return _makePersistentTransactions.remove(argTransactionToken);
  }

  private FailoverException makeFailoverException(RuntimeException argEx, String argCallInfo) {
    LOG.warn("Unexpected exception during " + argCallInfo, argEx);
    // Returned rather than thrown, so callers write throw makeFailoverException(...); the message
    // names this data source.
    return FailoverException
        .getNewException("Failing " + getDataSourceName() + " over.", argEx, this.getDataSourceName());
  }
}
