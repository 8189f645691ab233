/*
 * Describes one email to be sent: its subject, a body, inline images and attachments as DataSource
 * objects, the recipient list, the EmailTransportParams used to reach the SMTP server, an attempt
 * count with a maximum, and a lifecycle status.
 */
package dtv.email;

import java.util.Collection;

import javax.activation.DataSource;

public interface IEmailJob {
  /**
   * The six states a job can be given through setStatus.
   */
  public static enum Status {
    CREATED,
    PENDING,
    ACTIVE,
    CANCELED,
    ERROR,
    COMPLETE
  }

  public void addMailTo(Collection<String> argEmailAddresses);

  public void addMailTo(String argEmailAddress);

  public DataSource[] getAttachments();

  /**
   * The attempt count and its limit are both set by callers through setAttempts and
   * setMaxAttempts.
   */
  public int getAttempts();

  public DataSource getBody();

  public DataSource[] getImages();

  public int getMaxAttempts();

  public EmailTransportParams getOptions();

  public String getSubject();

  public boolean isActive();

  public boolean isCancelled();

  public boolean isComplete();
  
  public boolean isError();
  
  public boolean isPending();

  public void setAttachments(DataSource[] argAttachments);
  
  public void setAttempts(int argAttempts);
  
  public void setBody(DataSource argBody);
  
  public void setImages(DataSource[] argImages);
  
  public void setMaxAttempts(int argMaxAttempts);

  public void setOptions(EmailTransportParams argOptions);
  
  public void setStatus(Status argStatus);

  public void setSubject(String argSubject);
}
