package dtv.data2.access.exception;

import dtv.service.ServiceTimeoutException;

/**
 * A data source timed out; the request may be retried.
 */
public class RetryException extends DtxException {

   private static final long serialVersionUID = 1L;

   /**
    * @param argThrowable a throwable
    * @return true when it or one of its causes is a RetryException or a ServiceTimeoutException
    */
   public static boolean isRetryException(Throwable argThrowable) {
      for (Throwable t = argThrowable; t != null; t = t.getCause()) {
         if (t instanceof RetryException || t instanceof ServiceTimeoutException) {
            return true;
         }
      }
      return false;
   }

   public static RetryException getNewException(Throwable argCause, String argDataSource) {
      return new RetryException("Data source " + argDataSource + " should be retried.", argCause);
   }

   protected RetryException(String argMessage, Throwable argCause) {
      super(argMessage, argCause);
   }
}
