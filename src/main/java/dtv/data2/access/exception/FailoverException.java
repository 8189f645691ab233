package dtv.data2.access.exception;

import dtv.service.ServiceUnavailableException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

/**
 * A data source cannot be reached, so the next one should be tried.
 */
public class FailoverException extends DtxException {

   private static final long serialVersionUID = 1L;

   /**
    * @param argThrowable a throwable
    * @return true when it or one of its causes says that a data source cannot be reached
    */
   public static boolean isFailover(Throwable argThrowable) {
      for (Throwable t = argThrowable; t != null; t = t.getCause()) {
         if (t instanceof FailoverException || t instanceof ServiceUnavailableException
               || t instanceof ConnectException || t instanceof UnknownHostException
               || t instanceof NoRouteToHostException) {
            return true;
         }
      }
      return false;
   }

   public static FailoverException getNewException(Throwable argCause, String argDataSource) {
      return getNewException("Data source " + argDataSource + " failed over.", argCause, argDataSource);
   }

   public static FailoverException getNewException(String argMessage, Throwable argCause,
         String argDataSource) {
      return new FailoverException(argMessage, argCause);
   }

   protected FailoverException(String argMessage, Throwable argCause) {
      super(argMessage, argCause);
   }
}
