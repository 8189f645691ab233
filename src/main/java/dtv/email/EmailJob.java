/*
 * Holds the data for one outgoing email: subject, body, inline images, attachments and the
 * transport parameters that carry its recipients. It also holds a status and attempt counters,
 * which a sending manager reads and updates as it works the job. Each instance takes a distinct id
 * from a shared atomic counter when it is built. Recipient addresses are parsed by the transport
 * parameters, and any that fail are logged and dropped rather than thrown.
 */
package dtv.email;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataSource;
import javax.mail.internet.AddressException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailJob implements IEmailJob {
  private static final Logger _logger = LogManager.getLogger(EmailJob.class);
  
  /**
   * Shared by all instances; incrementAndGet keeps ids distinct across threads, and the first job
   * gets 1.
   */
  private static AtomicInteger nextJobId_ = new AtomicInteger(0);

  private final int jobId_;
  private Status jobStatus_;
  private EmailTransportParams options_;
  private String subject_;
  private DataSource body_;
  private DataSource[] images_;
  private DataSource[] attachments_;
  private int attempts_;
  private int maxAttempts_;

  public EmailJob() {
    jobId_ = nextJobId_.incrementAndGet();
    jobStatus_ = Status.CREATED;
    options_ = new EmailTransportParams();
    // Default retry cap; the sending manager stops retrying once attempts reach it and treats -1
    // as no limit.
    maxAttempts_ = 100;
  }

  @Override
  public void addMailTo(Collection<String> argEmailAddresses) {
    // Each address goes through the single-address overload, so one invalid entry is logged and
    // skipped while the rest are still added.
    for (String emailAddress : argEmailAddresses) {
      addMailTo(emailAddress);
    }
  }

  @Override
  public void addMailTo(String argEmailAddress) {
    try {
      options_.addMailTo(argEmailAddress);
    } catch (AddressException ex) {
      // The error is not rethrown; a job left with no valid recipients is later refused by the
      // manager's completeness check.
      _logger.error("Invalid email address [" + argEmailAddress + "]: " + ex);
    }
  }

  @Override
  public DataSource[] getAttachments() {
    return attachments_;
  }

  @Override
  public int getAttempts() {
    return attempts_;
  }

  @Override
  public DataSource getBody() {
    return body_;
  }

  @Override
  public DataSource[] getImages() {
    return images_;
  }

  @Override
  public int getMaxAttempts() {
    return maxAttempts_;
  }

  @Override
  public EmailTransportParams getOptions() {
    return options_;
  }

  @Override
  public String getSubject() {
    return subject_;
  }

  @Override
  public boolean isActive() {
    return (jobStatus_ == Status.ACTIVE);
  }

  @Override
  public boolean isCancelled() {
    return (jobStatus_ == Status.CANCELED);
  }

  @Override
  public boolean isComplete() {
    return (jobStatus_ == Status.COMPLETE);
  }

  @Override
  public boolean isError() {
    return (jobStatus_ == Status.ERROR);
  }

  @Override
  public boolean isPending() {
    return (jobStatus_ == Status.PENDING);
  }

  @Override
  public void setAttachments(DataSource[] argAttachments) {
    attachments_ = argAttachments;
  }

  @Override
  public void setAttempts(int argAttempts) {
    attempts_ = argAttempts;
  }

  @Override
  public void setBody(DataSource argBody) {
    body_ = argBody;
  }

  @Override
  public void setImages(DataSource[] argImages) {
    images_ = argImages;
  }

  @Override
  public void setMaxAttempts(int argMaxAttempts) {
    maxAttempts_ = argMaxAttempts;
  }

  @Override
  public void setOptions(EmailTransportParams argOptions) {
    // Replaces the whole parameter object, so recipients added earlier through addMailTo are lost.
    options_ = argOptions;
  }

  @Override
  public void setStatus(Status argNewStatus) {
    // No transition is checked, so any status may replace any other.
    jobStatus_ = argNewStatus;
  }

  @Override
  public void setSubject(String argSubject) {
    subject_ = argSubject;
  }

  int getJobId() {
    return jobId_;
  }
}
