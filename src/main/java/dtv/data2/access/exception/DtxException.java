/*
 * Unchecked data-layer failure with a message and an optional cause; FailoverException and
 * RetryException build on it.
 */
package dtv.data2.access.exception;

/**
 * A failure of the data layer.
 */
public class DtxException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public DtxException(String argMessage) {
      super(argMessage);
   }

   public DtxException(String argMessage, Throwable argCause) {
      super(argMessage, argCause);
   }
}
