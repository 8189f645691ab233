package dtv.data2.access.exception;

/**
 * A remote data source failed to take a request, so local sources should be tried.
 */
public class ServletFailoverException extends FailoverException {

   private static final long serialVersionUID = 1L;

   public static ServletFailoverException getNewException(Throwable argCause, String argDataSource) {
      return new ServletFailoverException("Data source " + argDataSource + " failed over.", argCause);
   }

   protected ServletFailoverException(String argMessage, Throwable argCause) {
      super(argMessage, argCause);
   }
}
