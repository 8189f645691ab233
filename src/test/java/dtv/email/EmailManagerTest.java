/*
 * Drives AbstractEmailManager through small test subclasses against an in-process GreenMail SMTP
 * server bound to a free local port. Factory builds jobs aimed at that server and turns on SMTP
 * authentication once credentials have been set; Manager supplies a single-thread executor and
 * keeps the last Transport it opened. sendEmailNow sends on the calling thread, while
 * scheduleEmailToBeSent only queues a job, which the worker started by create then sends and
 * retries. tearDown stops the executor and empties the mailboxes, so each test starts with no
 * worker running and no mail received.
 */
package dtv.email;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import dtv.util.security.ICredentialProvider.ServiceCredentials;

import java.net.ServerSocket;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class EmailManagerTest {

  static GreenMail smtp;
  /**
   * JUnit makes a new test instance for each test method, so each test gets its own manager,
   * executor and factory.
   */
  Manager manager = new Manager();

  /** The host's job factory: jobs for the test SMTP server, with SMTP auth when given credentials. */
  static class Factory implements IEmailJobFactory<EmailJob> {
    /**
     * Null means jobs are built without SMTP authentication.
     */
    ServiceCredentials _credentials;

    @Override
    public EmailJob createJob() {
      EmailJob job = new EmailJob();
      job.getOptions().setMailServer("127.0.0.1");
      job.getOptions().setMailServerPort(smtp.getSmtp().getPort());
      job.getOptions().setMailFrom("sender@example.com");
      if (_credentials != null) {
        job.getOptions().setMailSMTPAuth(true);
        job.getOptions().setMailUser(_credentials.getUserName());
        job.getOptions().setMailPassword(_credentials.getPassword());
      }
      return job;
    }

    @Override
    public IEmailJobFactory<EmailJob> setServiceCredentials(ServiceCredentials argCredentials) {
      _credentials = argCredentials;
      return this;
    }
  }

  /** The host's manager: one worker thread, a batch every 20 ms. */
  static class Manager extends AbstractEmailManager<EmailJob, Factory> {
    final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    final Factory _factory = new Factory();
    Transport _transport;

    Manager() {
      super(0, 20, TimeUnit.MILLISECONDS);
    }

    @Override
    protected ScheduledExecutorService getExecutor() {
      return _executor;
    }

    @Override
    protected String getMailerHeader() {
      return "TestMailer";
    }

    @Override
    public Factory getFactory() {
      return _factory;
    }

    @Override
    protected Transport getTransport(EmailTransportParams argOptions) throws MessagingException {
      // Keeps the transport so a test can later check that it was closed.
      return _transport = super.getTransport(argOptions);
    }
  }

  @BeforeAll
  static void startSmtp() {
    // Port 0 makes GreenMail pick a free port, which Factory reads back when it builds each job.
    smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
  }

  @AfterAll
  static void stopSmtp() {
    smtp.stop();
  }

  @AfterEach
  void tearDown() throws Exception {
    // Stops the worker so that it cannot send or retry after the test has ended.
    manager._executor.shutdownNow();
    smtp.purgeEmailFromAllMailboxes();
  }

  EmailJob job(String... argTo) {
    EmailJob job = manager.getFactory().createJob();
    job.addMailTo(List.of(argTo));
    // Three attempts is the limit the retry test expects a refused connection to reach.
    job.setMaxAttempts(3);
    return job;
  }

  static DataSource source(String argName, String argType, byte[] argData) {
    ByteArrayDataSource source = new ByteArrayDataSource(argData, argType);
    source.setName(argName);
    return source;
  }

  /**
   * Polls every 10 ms and fails the test after 10 seconds.
   */
  static void await(BooleanSupplier argCondition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!argCondition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(10);
    }
  }

  @Test
  void sendEmailNowDeliversBodyImageAndAttachment() throws Exception {
    // The non-ASCII text checks that body and subject go out as UTF-8, and "cid:logo.png" refers
    // to the inline image whose Content-ID must be "<logo.png>". The message must hold three parts
    // in this order: body, image, attachment.
    String html = "<p>Grüße <img src=\"cid:logo.png\"></p>";
    EmailJob job = job("to@example.com");
    job.setSubject("Grüße");
    job.setBody(source(null, "text/html", html.getBytes(UTF_8)));
    job.setImages(new DataSource[] {source("logo.png", "image/png", new byte[] {1, 2, 3})});
    job.setAttachments(new DataSource[] {source("report.csv", "text/csv", "a,b".getBytes(UTF_8))});
    manager.sendEmailNow(job);

    assertTrue(job.isComplete());
    MimeMessage msg = smtp.getReceivedMessages()[0];
    assertEquals(new InternetAddress("sender@example.com"), msg.getFrom()[0]);
    assertArrayEquals(new InternetAddress[] {new InternetAddress("to@example.com")}, msg.getAllRecipients());
    assertEquals("Grüße", msg.getSubject());
    Multipart parts = (Multipart) msg.getContent();
    assertEquals(3, parts.getCount());
    MimeBodyPart body = (MimeBodyPart) parts.getBodyPart(0);
    assertEquals("TestMailer", body.getHeader("X-Mailer", null));
    assertTrue(body.getContentType().toLowerCase().contains("charset=utf-8"));
    assertEquals(html, body.getContent());
    MimeBodyPart image = (MimeBodyPart) parts.getBodyPart(1);
    assertEquals(Part.INLINE, image.getDisposition());
    assertEquals("<logo.png>", image.getContentID());
    assertArrayEquals(new byte[] {1, 2, 3}, image.getInputStream().readAllBytes());
    MimeBodyPart attachment = (MimeBodyPart) parts.getBodyPart(2);
    assertEquals(Part.ATTACHMENT, attachment.getDisposition());
    assertEquals("report.csv", attachment.getFileName());
    assertArrayEquals("a,b".getBytes(UTF_8), attachment.getInputStream().readAllBytes());
  }

  @Test
  void sendEmailNowLogsInWithTheJobsCredentials() throws Exception {
    // The first job logs in and is delivered; the second, with a wrong password, throws from
    // sendEmailNow and delivers nothing, so only one message is received.
    smtp.setUser("login@example.com", "login", "secret");
    manager.getFactory().setServiceCredentials(new ServiceCredentials("login", "secret", Optional.empty()));
    EmailJob job = job("to@example.com");
    manager.sendEmailNow(job);
    assertTrue(job.isComplete());

    manager.getFactory().setServiceCredentials(new ServiceCredentials("login", "wrong", Optional.empty()));
    assertThrows(AuthenticationFailedException.class, () -> manager.sendEmailNow(job("to@example.com")));
    assertEquals(1, smtp.getReceivedMessages().length);
  }

  @Test
  void rejectedSendClosesTheConnection() throws Exception {
    // After the server rejects the address, the transport must already be disconnected, not left
    // open.
    assertThrows(SendFailedException.class, () -> manager.sendEmailNow(job("\"a>b\"@example.com")));
    assertFalse(manager._transport.isConnected());
  }

  @Test
  void scheduledJobIsSentByTheWorker() throws Exception {
    EmailJob job = job("to@example.com");
    manager.scheduleEmailToBeSent(job);
    // The job stays pending until create starts the worker.
    assertTrue(job.isPending());
    manager.create();
    await(job::isComplete);
    assertEquals(1, smtp.getReceivedMessages().length);
  }

  @Test
  void incompleteJobsAreNotQueued() throws Exception {
    EmailJob noSender = job("to@example.com");
    noSender.getOptions().setMailFrom(new InternetAddress());
    EmailJob noServer = job("to@example.com");
    noServer.getOptions().setMailServer(" ");
    EmailJob noPort = job("to@example.com");
    noPort.getOptions().setMailServerPort(0);
    // A job with no recipients, an empty sender, a blank server or port 0 is refused at scheduling
    // time: it never becomes pending and the queue stays empty.
    for (EmailJob job : List.of(job(), noSender, noServer, noPort)) {
      manager.scheduleEmailToBeSent(job);
      assertFalse(job.isPending());
    }
    assertFalse(manager.hasMailInQueue());
  }

  @Test
  void refusedConnectionIsRetriedToMaxAttemptsAndUnknownHostNotAtAll() throws Exception {
    EmailJob refused = job("to@example.com");
    // Once the socket closes, its port refuses connections, which counts as worth retrying, while
    // an unknown host fails after one attempt. The 200 ms wait, ten 20 ms periods, checks that no
    // further attempts follow.
    try (ServerSocket socket = new ServerSocket(0)) {
      refused.getOptions().setMailServerPort(socket.getLocalPort());
    }
    EmailJob unknown = job("to@example.com");
    unknown.getOptions().setMailServer("no-such-host.invalid");
    manager.scheduleEmailToBeSent(refused);
    manager.scheduleEmailToBeSent(unknown);
    manager.create();
    await(() -> refused.isError() && refused.getAttempts() == 3 && unknown.isError());
    Thread.sleep(200);
    assertEquals(3, refused.getAttempts());
    assertEquals(1, unknown.getAttempts());
    assertFalse(manager.hasMailInQueue());
  }

  @Test
  void onlyValidUnsentAddressesAreRetried() throws Exception {
    // GreenMail answers 501 to a RCPT address holding '>', which javax.mail allows in a quoted local part.
    EmailJob job = job("good@example.com", "\"a>b\"@example.com");
    // Without partial sending, the rejected address fails the first attempt, and the second
    // attempt goes only to the good address, which is all that is left in the recipient list. With
    // partial sending, the good address is delivered on the first attempt and the rejected one is
    // not retried, so two messages arrive in all.
    EmailJob partial = job("good@example.com", "\"a>b\"@example.com");
    partial.getOptions().setSmtpSendPartial(true);
    manager.scheduleEmailToBeSent(job);
    manager.scheduleEmailToBeSent(partial);
    manager.create();
    await(() -> job.isComplete() && partial.isComplete());
    assertEquals(2, job.getAttempts());
    assertArrayEquals(new InternetAddress[] {new InternetAddress("good@example.com")}, job.getOptions().getMailTos());
    assertEquals(1, partial.getAttempts());
    assertEquals(2, smtp.getReceivedMessages().length);
  }

  @Test
  void destroyStopsTheWorker() throws Exception {
    manager.create();
    // After destroy the worker no longer runs, so a job scheduled afterwards stays pending and
    // nothing is sent.
    manager.destroy();
    EmailJob job = job("to@example.com");
    manager.scheduleEmailToBeSent(job);
    Thread.sleep(200);
    assertTrue(job.isPending());
    assertEquals(0, smtp.getReceivedMessages().length);
  }
}
