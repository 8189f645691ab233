package dtv.email;

import dtv.util.StringUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractEmailManager<J extends IEmailJob, F extends IEmailJobFactory<J>> implements
      IEmailManager<J, F> {

  public static final int THREAD_POOL_SIZE = 1;
  public static final long INITIAL_DELAY = 1000L;

  /**
   * 60,000 ms, interpreted in EMAIL_BATCH_DELAY_TIME_UNIT (milliseconds).
   */
  public static final long EMAIL_BATCH_DELAY = 1000L * 60L; // 1 minute
  public static final long EMAIL_QUEUE_SHUTDOWN_TIMEOUT = 1000L * 5L; // 5 seconds
  public static final TimeUnit EMAIL_BATCH_DELAY_TIME_UNIT = TimeUnit.MILLISECONDS;

  private static final Logger _logger = LogManager.getLogger(AbstractEmailManager.class);

  /**
   * Network-related errors we deem to be transient - we'll re-try from them.
   */
  private static final List<Class<? extends Throwable>> _recoverableErrors = Arrays.asList(
        BindException.class,
        ConnectException.class,
        NoRouteToHostException.class,
        PortUnreachableException.class,
        SocketTimeoutException.class);

  /**
   * Errors that tell us, that there's a problem with the message being sent, and not with the way
   * it's transported.
   */
  private static final List<Class<? extends Throwable>> _unrecoverableErrors = Arrays.asList(
        AddressException.class,
        UnknownHostException.class);

  /**
   * Drains a queue of entries, and return those entries as a new
   * queue. This is a destructive method - after it returns the
   * original queue will be empty.
   */
  private static <T> Queue<T> drain(Queue<T> argQueue) {
    // Polling until null works because concurrent queues reject null elements. Jobs added after
    // the last poll stay in the original queue.
    Queue<T> result = new ConcurrentLinkedQueue<T>();
    T element = argQueue.poll();
    while (element != null) {
      result.add(element);
      element = argQueue.poll();
    }
    return result;
  }

  /**
   * Shared between callers of scheduleEmailToBeSent and the worker thread, hence a concurrent
   * queue.
   */
  private final Queue<J> _queue = new ConcurrentLinkedQueue<J>();

  /**
   * A task that gets scheduled to run at regular intervals, to send out
   * the emails in the queue
   */
  private ScheduledFuture<?> _retryWorker;
  private final long _retryInitialDelay;
  private final long _retryBatchDelay;
  private final TimeUnit _retryTimeUnit;

  protected AbstractEmailManager() {
    this(INITIAL_DELAY, EMAIL_BATCH_DELAY, EMAIL_BATCH_DELAY_TIME_UNIT);
  }

  protected AbstractEmailManager(long argInitialDelay, long argBatchDelay, TimeUnit argBatchDelayUnit) {
    _retryInitialDelay = argInitialDelay;
    _retryBatchDelay = argBatchDelay;
    _retryTimeUnit = argBatchDelayUnit;
  }

  public void create() {
    // With a fixed delay, the next run starts one delay after the previous run ends, so runs never
    // overlap. An exception escaping run() would stop all later runs, which is why run() catches
    // Throwable.
    _retryWorker = getExecutor().scheduleWithFixedDelay(
          new EmailRetryWorker(),
          _retryInitialDelay,
          _retryBatchDelay,
          _retryTimeUnit);
  }

  public void destroy() {
    // Requires a prior create(). cancel(true) interrupts a run in progress; jobs still queued stay
    // unsent.
    _retryWorker.cancel(true);
  }

  /**
   * Checks if there is mail in the queue
   *
   * @return boolean
   */
  public boolean hasMailInQueue() {
    return _queue.peek() != null;
  }

  @Override
  public void scheduleEmailToBeSent(J argEmailJob) {
    // A job that fails validation is dropped without being queued, and its status is left
    // unchanged.
    if (!shouldEmailBeSent(argEmailJob)) {
      return;
    }
    // PENDING is set before the job is queued, so a running worker cannot send it first and have
    // its COMPLETE overwritten.
    argEmailJob.setStatus(IEmailJob.Status.PENDING);
    if (!_queue.add(argEmailJob)) {
      _logger.warn("Job " + ToStringBuilder.reflectionToString(argEmailJob) + " wasn't added to a queue!");
    }
  }

  @Override
  public void sendEmailNow(J argEmailJob) throws MessagingException {
    // Sends on the caller's thread with no retry; failures propagate to the caller.
    if (!shouldEmailBeSent(argEmailJob)) {
      return;
    }

    sendMessage(argEmailJob);
  }

  /**
   * Constructs the body of a message, including attachments and
   * inline parts. Does NOT set the From, To, Subject etc. headers.
   */
  protected Multipart constructMessageBody(DataSource argBody, DataSource[] argImages, DataSource[] argAttachments)
        throws MessagingException {
    // if body is null, we try to construct a plain/text empty
    // content
    DataSource body = argBody;
    // A null body becomes an empty text/plain part, so the multipart always starts with a body
    // part.
    if (body == null) {
      try {
        body = new ByteArrayDataSource("", "text/plain");
      } catch (IOException e) {
        _logger.error("Empty message detected!", e);
      }
    }
    List<MimeBodyPart> messageParts = new ArrayList<MimeBodyPart>();

    // body part
    MimeBodyPart bodyPart = new MimeBodyPart();
    bodyPart.setHeader("X-Mailer", getMailerHeader());
    // The body is always declared UTF-8, so the source must supply UTF-8 bytes; for example,
    // text/html becomes "text/html; charset=utf-8".
    bodyPart.setHeader("Content-Type", body.getContentType() + "; charset=utf-8");

    ByteArrayDataSource bodyUtf = null;
    try {
      // Reads the whole body stream into memory.
      bodyUtf = new ByteArrayDataSource(body.getInputStream(), body.getContentType() + "; charset=utf-8");
    } catch (IOException ex) {
      _logger.error(ex);
      throw new MessagingException("Could not read the message body", ex);
    }

    bodyPart.setDataHandler(new DataHandler(bodyUtf));
    messageParts.add(bodyPart);

    // images
    if (argImages != null) {
      // Part order is body, then images, then attachments; null array entries are skipped.
      for (DataSource image : argImages) {
        if (image != null) {
          MimeBodyPart imagePart = new MimeBodyPart();
          String strName = image.getName();
          imagePart.setFileName(strName);
          imagePart.setHeader("Content-Type", image.getContentType());
          // The Content-ID is "<name>", so an HTML body can reference the image as cid:name. Image
          // names should therefore be distinct within one message.
          imagePart.setHeader("Content-ID", "<" + strName + ">");
          imagePart.setDisposition(Part.INLINE);
          imagePart.setDataHandler(new DataHandler(image));
          messageParts.add(imagePart);
        }
      }
    }

    // attachments
    if (argAttachments != null) {
      for (DataSource attachment : argAttachments) {
        if (attachment != null) {
          MimeBodyPart attachmentPart = new MimeBodyPart();
          attachmentPart.setHeader("Content-Type", attachment.getContentType());
          attachmentPart.setDataHandler(new DataHandler(attachment));
          attachmentPart.setDisposition(Part.ATTACHMENT);
          attachmentPart.setFileName(attachment.getName());
          messageParts.add(attachmentPart);
        }
      }
    }

    MimeMultipart multipart = new MimeMultipart();
    for (MimeBodyPart part : messageParts) {
      if (part != null) {
        multipart.addBodyPart(part);
      }
    }

    return multipart;
  }

  /**
   * Creates a skeleton for a message - sets its recipients, session etc. but not the content
   */
  protected MimeMessage createEmptyMessage(EmailTransportParams argOptions, String argSubject) throws MessagingException {

    // getDefaultInstance returns one JVM-wide session created from the properties of its first
    // call. The debug flag set here also applies to every other user of that session.
    Session session = Session.getDefaultInstance(argOptions.getSMTPProperties(), null);
    session.setDebug(argOptions.getSmtpDebug());
    MimeMessage msg = new MimeMessage(session);

    msg.setFrom(argOptions.getMailFrom());
    msg.setRecipients(Message.RecipientType.TO, argOptions.getMailTos());
    msg.setSubject(argSubject, "UTF-8");
    msg.setSentDate(new Date());
    msg.addHeader("MIME-Version", "1.0");
    msg.addHeader("Content-Type", "text/plain; charset=UTF-8");
    return msg;
  }

  /**
   * Creates a Java Mail message object, from the data provided by an implementor
   * of the IEmailJob interface.
   */
  protected MimeMessage createMessage(EmailTransportParams argOptions, String argSubject, DataSource argBody, DataSource[] argImages, DataSource[] argAttachments)
        throws MessagingException {
    MimeMessage msg = createEmptyMessage(argOptions, argSubject);
    Multipart body = constructMessageBody(argBody, argImages, argAttachments);
    msg.setContent(body);
    // Needed because Transport.sendMessage, unlike Transport.send, does not update headers. This
    // replaces the text/plain Content-Type with the multipart type and boundary, so it must follow
    // setContent.
    msg.saveChanges();
    return msg;
  }

  /**
   * Gets a thread pool, that you can use to send and re-try email.
   *
   * @return ScheduledExecutorService
   */
  protected abstract ScheduledExecutorService getExecutor();

  /**
   * Returns string, which is to be used in the X-Mailer header of the message.
   *
   * @return String
   */
  protected abstract String getMailerHeader();

  /**
   * Gives a brief description of the message that will be sent (for use in log files, and such).
   * Passing null will cause an empty string to be returned.
   *
   * @return String
   */
  protected String getMessageDescription(J argJob) {
    if (argJob == null) {
      return "";
    }

    String subject = argJob.getSubject();
    String options = argJob.getOptions() != null ? argJob.getOptions().toString() : "";

    return "Subject: " + subject + " " + options;
  }

  /**
   * Opens the transport for sending the message.
   *
   * @param argOptions - {@link dtv.email.EmailTransportParams} the mail transport parameters
   */
  protected Transport getTransport(EmailTransportParams argOptions) throws MessagingException {
    String user;
    String password;

    // Credentials are sent only when SMTP auth is on; otherwise connect receives nulls.
    if (argOptions.getMailSMTPAuth()) {
      user = argOptions.getMailUser();
      password = argOptions.getMailPassword();
    } else {
      user = null;
      password = null;
    }

    // A fresh session per send, so the current properties are used for the connection.
    Session session = Session.getInstance(argOptions.getSMTPProperties(), null);
    Transport tr = session.getTransport("smtp");
    // No port is passed here, so the port comes from the session properties.
    tr.connect(argOptions.getMailServer(), user, password);
    return tr;
  }

  /**
   * Constructs an email message from the jobs data, and attempts to send it.
   */
  protected void sendMessage(J argJob) throws MessagingException {
    // If anything below throws, the status stays ACTIVE and the exception propagates; the retry
    // worker then sets ERROR.
    argJob.setStatus(IEmailJob.Status.ACTIVE);
    EmailTransportParams options = argJob.getOptions();
    String subject = argJob.getSubject();
    DataSource body = argJob.getBody();
    DataSource[] images = argJob.getImages();
    DataSource[] attachments = argJob.getAttachments();

    MimeMessage msg = createMessage(options, subject, body, images, attachments);

    if (_logger.isDebugEnabled()) {
      _logger.debug("About to send email: " + getMessageDescription(argJob));
    }

    Transport tr = getTransport(options);
    try {
      tr.sendMessage(msg, msg.getAllRecipients());
    } finally {
      tr.close();
    }
    argJob.setStatus(IEmailJob.Status.COMPLETE);
    if (_logger.isDebugEnabled()) {
      _logger.debug("Email sent without error: " + getMessageDescription(argJob));
    }
  }

  /**
   * Checks whether email we gave to is good, as in if the full info exists.
   *
   * @param argEmailJob - the job we're examining.
   *
   * @return boolean
   */
  protected boolean shouldEmailBeSent(J argEmailJob) {
    return allEmailInfoPresent(argEmailJob);
  }

  /**
   * Check whether data in all our crucial fields is present.
   *
   * @param argEmailJob - the job we're examining.
   *
   * @return boolean
   */
  private boolean allEmailInfoPresent(J argEmailJob) {
    // Options must not be null.
    EmailTransportParams options = argEmailJob.getOptions();

    // nothing to send to, not worth trying even
    InternetAddress[] recipients = options.getMailTos();
    if (ArrayUtils.isEmpty(recipients)) {
      return false;
    }

    // A single null or blank recipient rejects the whole job.
    for (InternetAddress recipient : recipients) {
      if (recipient == null || StringUtils.isEmpty(recipient.getAddress())) {
        return false;
      }
    }

    // no sender
    InternetAddress sender = options.getMailFrom();
    if (sender == null || StringUtils.isEmpty(sender.getAddress())) {
      return false;
    }

    // no server to send from
    String host = options.getMailServer();
    if (StringUtils.isEmpty(host)) {
      return false;
    }

    // server port doesn't sound right
    int port = options.getMailServerPort();
    // Valid TCP ports only; 0 and anything above 65535 are rejected.
    if (!(port >= 1 && port <= 65535)) {
      return false;
    }

    return true;
  }

  /**
   * A task, that gets executed by the pool periodically. Grabs jobs from the
   * queue, and attempts to send them off.
   */
  private class EmailRetryWorker implements Runnable {

    @SuppressWarnings("unchecked")
    public J createRetryJob(J argOriginalJob, Throwable argException) {

      // Walks the cause chain outward; the first cause that matches a rule decides. A chain where
      // no cause matches is not retried.
      Throwable currentCause = argException;
      while (currentCause != null) {
        // Matching against the error lists compares exact classes, so subclasses do not match. For
        // example, a ConnectException anywhere in the cause chain is retried, but its superclass
        // SocketException is not.
        Class<? extends Throwable> causeClass = currentCause.getClass();
        if (currentCause instanceof SendFailedException) {
          SendFailedException exception = (SendFailedException) currentCause;
          Address[] validUnsentAddresses = exception.getValidUnsentAddresses();
          // The same job object is returned for retry, not a copy, so its attempt count carries
          // over. Its recipients are replaced by the valid unsent ones.
          argOriginalJob.getOptions().setMailTos(EmailTransportParams.toInternetAddresses(validUnsentAddresses));
          if ((validUnsentAddresses != null) && (validUnsentAddresses.length > 0)) {
            return argOriginalJob;
          } else {
            // When every valid address was already delivered, the job counts as done and is not
            // retried.
            argOriginalJob.setStatus(IEmailJob.Status.COMPLETE);
            return null;
          }
        } else if (_recoverableErrors.contains(causeClass)) {
          // conceivably they'll resolve themselves in a while
          return argOriginalJob;
        } else if (_unrecoverableErrors.contains(causeClass)) {
          // these won't, need some re-configuring for that
          return null;
        }
        currentCause = currentCause.getCause();
      }
      return null;
    }

    @Override
    public void run() {
      // we want to look at all the jobs in the current queue - so we first
      // drain it of all content, and then iterate over the drained queue.
      // If during the run we encounter exception, we just restore what's left in
      // the drained queue back into the _queue.
      Queue<J> jobs = null;
      try {
        // Draining first means jobs re-queued by handleSendFailure during this run go back into
        // _queue and wait for the next run, rather than being retried in a tight loop within one
        // run.
        jobs = drain(_queue);
        J job = jobs.poll();
        while (job != null) {
          job.setStatus(IEmailJob.Status.ACTIVE);
          job.setAttempts(job.getAttempts() + 1);
          try {
            // try to send, set status, add to queue for retry
            sendMessage(job);
            job.setStatus(IEmailJob.Status.COMPLETE);
          } catch (Exception e) {
            job.setStatus(IEmailJob.Status.ERROR);
            handleSendFailure(job, e);
          }
          job = jobs.poll();
        }
      } catch (Throwable e) {
        _logger.error("Couldn't send emails", e);
        // restore the unsent jobs so they wouldn't rot
        if (jobs != null) {
          // Only jobs not yet polled are restored; the one being sent when the Throwable escaped
          // is not.
          _queue.addAll(jobs);
        }
      }
    }

    protected void handleSendFailure(J argJob, Throwable argThrowable) {
      try {
        J retryJob = createRetryJob(argJob, argThrowable);
        if (retryJob != null) {
          _logger.warn("While sending email " + ToStringBuilder.reflectionToString(argJob) + " encountered recoverable error:", argThrowable);
          // -1 means unlimited. Otherwise attempts is incremented before each send, so a max of 3
          // allows three sends in total: after the third, 3 < 3 is false. Any other negative max
          // allows no retry.
          if (argJob.getMaxAttempts() == -1 ||
                argJob.getAttempts() < argJob.getMaxAttempts()) {

            _logger.warn("Will try to send an email " +
                  ToStringBuilder.reflectionToString(retryJob));
            // Re-queuing goes through the normal validation, and the status is set back to
            // PENDING.
            scheduleEmailToBeSent(retryJob);
          } else {
            _logger.warn("Job has exceeded its limit of retries - aborting.");
          }

        } else {
          // unrecoverable, log the problem and abort
          _logger.error("Unrecoverable error happened while sending email " +
                ToStringBuilder.reflectionToString(argJob) + ":", argThrowable);
        }
      } catch (Throwable ee) {
        _logger.error("A problem occurred while sending email:", ee);
      }
    }
  }
}
