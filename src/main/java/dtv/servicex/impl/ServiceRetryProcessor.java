/*
 * Replays stored service requests that failed earlier, on a fixed schedule. scheduleRequestRetries
 * hands a RetryWorker to the injected executor, which runs it every _retryInterval minutes, and
 * cancelTasks or destroy cancel that run. Each run loads the retry records for this organization,
 * retail location and workstation, finds a handler keyed by each record's service type and retry
 * type, and resends the request. A normal return or an unexpected exception marks the record
 * deleted, while a ServiceUnavailableException keeps it with its count and last attempt time
 * updated. Each record is persisted after its attempt.
 */
package dtv.servicex.impl;

import dtv.data2.IPersistenceDefaults;
import dtv.data2.access.DataFactory;
import dtv.data2.access.IQueryKey;
import dtv.data2.access.QueryKey;
import dtv.data2.access.impl.DaoState;
import dtv.data2.access.impl.IDataModelImpl;
import dtv.service.IRequestRetryService;
import dtv.service.ServiceUnavailableException;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.IServiceHandlerFactory;
import dtv.servicex.RetryServiceType;
import dtv.servicex.impl.req.RetryServiceRequest;
import dtv.xst.dao.ctl.IServiceRetry;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service retry processor.
 *
 *
 */
public class ServiceRetryProcessor implements IRequestRetryService {

    private static final Logger LOG = LogManager.getLogger(ServiceRetryProcessor.class);

    /**
     * Query run by RetryWorker with the three arg-prefixed parameters it builds; each result is
     * one stored request to resend.
     */
    private static final IQueryKey<IServiceRetry> SERVICE_RETRIES_QUERY = new QueryKey<>("SERVICE_RETRIES",
            IServiceRetry.class);

    /**
     * Minutes, used as both the initial delay and the delay between runs, so with 15 the first run
     * starts 15 minutes after scheduling.
     */
    private int _retryInterval = 15;

    /**
     * Set only by scheduleRequestRetries, so cancelTasks and destroy expect that call to have
     * happened first.
     */
    private ScheduledFuture<?> _retryWorkerTask;

    @Inject
    private IPersistenceDefaults _persistenceDefaults;
    @Inject
    private IServiceHandlerFactory _serviceHandlerFactory;
    @Inject
    private ScheduledExecutorService _executorService;

    /**
     * Cancels the worker task, interrupting it if it is running.
     */
    public void cancelTasks() {
        // Passing true also interrupts a run in progress, not only later runs.
        _retryWorkerTask.cancel(true);
    }

    /**
     * Cancels the worker task, as cancelTasks does.
     */
    @Override
    public void destroy() {
        cancelTasks();
    }

    /**
     * Begins processing on the retry worker task at the specified interval.
     */
    @Override
    public void scheduleRequestRetries() {
        // With fixed delay, the next run starts a full interval after the previous one ends, so a
        // slow run delays the next rather than overlapping it.
        _retryWorkerTask = _executorService.scheduleWithFixedDelay(new RetryWorker(), _retryInterval,
                _retryInterval, TimeUnit.MINUTES);
    }

    /**
     * Sets the retry interval.
     *
     * @param argRetryInterval The interval to set in the processor. This value determines how often
     * the {@link RetryWorker} runs.
     */
    public void setRetryInterval(int argRetryInterval) {
        // The interval is read only when scheduleRequestRetries is called, so a change after that
        // does not affect the running schedule.
        this._retryInterval = argRetryInterval;
    }

    /**
     * Runnable implementation that periodically wakes up and checks if there are any requests that
     * need to be reprocessed.
     *
     *
     */
    private class RetryWorker implements Runnable {

        @Override
        public void run() {
            Map<String, Object> retryParams = new HashMap<>();

            retryParams.put("argOrganizationId", _persistenceDefaults.getOrganizationId());
            retryParams.put("argRetailLocationId", _persistenceDefaults.getRetailLocationId());
            // Long.getLong reads this system property and yields null when it is unset or not a
            // number.
            retryParams.put("argProcessingWorkstationId", Long.getLong("dtv.location.terminalNumber"));

            List<IServiceRetry> retries = DataFactory.getObjectByQueryNoThrow(SERVICE_RETRIES_QUERY,
                    retryParams);

            for (IServiceRetry retry : retries) {
                RetryServiceType retryServiceType
                        = new RetryServiceType(retry.getServiceType(), retry.getRetryType());
                try {
                    IServiceHandler<RetryServiceRequest, IServiceResponse> retryHandler
                            = _serviceHandlerFactory.getServiceHandler(retryServiceType);

                    RetryServiceRequest retryRequest = new RetryServiceRequest(retry);
                    // Reaching the next line means the resend succeeded, so the record is marked
                    // for deletion when persisted.
                    retryHandler.handleService(retryRequest, retryServiceType);
                    ((IDataModelImpl)retry).getDAO().setObjectState(DaoState.DELETED.intVal());
                } catch (ServiceUnavailableException ex) {
                    // Treated as a temporary outage: the record stays for the next run, with one
                    // more attempt counted and the attempt time in epoch milliseconds.
                    LOG.debug("An exception was caught trying to resend the service request with retry ID ["
                            + retry.getRetryId() + "] and service type [" + retry.getServiceType() + "].", ex);
                    retry.setRetryCount(retry.getRetryCount() + 1);
                    retry.setLastAttemptTime(new Date().getTime());
                } catch (Exception ex) {
                    // Any other failure drops the record just like a success, so it is not
                    // retried.
                    LOG.error("An exception was caught trying to resend the service request for ["
                            + retry.getServiceId() + "/" + retry.getServiceType() + "].", ex);
                    ((IDataModelImpl)retry).getDAO().setObjectState(DaoState.DELETED.intVal());
                } finally {
                    // Runs in every case, writing either the deletion or the updated count and
                    // time.
                    DataFactory.makePersistent(retry);
                }
            }
        }

    }

}
