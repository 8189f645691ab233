package dtv.servicex.req;

/**
 * Represents an entry in the service request logger.
 */
public interface IServiceRequestLogEntry  {
  
  /**
   * @return header and details rendered as a single string
   */
  public String getEntryContents();
}
