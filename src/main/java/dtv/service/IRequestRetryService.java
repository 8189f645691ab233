/*
 * Contract for scheduling request retries and for shutting the service down.
 */
package dtv.service;

public interface IRequestRetryService {
    void scheduleRequestRetries();
    void destroy();
}
