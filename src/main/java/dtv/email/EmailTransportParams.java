package dtv.email;

import dtv.util.StringUtils;
import dtv.util.crypto.DtvKeyStoreException;
import dtv.util.net.SslUtils;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the SMTP connection settings, sender and recipient list for one mail delivery, and turns
 * them into the Properties a javax.mail session reads.
 */
public class EmailTransportParams {

  /** logger instance */
  private static final Logger logger_ = LogManager.getLogger(EmailTransportParams.class);

  /**
   * Name of the property that contains the FQDN or IP address of the SMTP server.
   */
  public static final String SMTP_HOST_PROP = "mail.smtp.host";

  /**
   * Name of the property that contains the port number of the SMTP server.
   */
  public static final String SMTP_PORT_PROP = "mail.smtp.port";

  /**
   * Name of the property that specifies whether or not to use the SMTP AUTH command.
   */
  public static final String SMTP_AUTH_PROP = "mail.smtp.auth";

  /**
   * Name of the property that contains the SMTP account user id.
   */
  public static final String SMTP_USER_PROP = "mail.smtp.user";

  /**
   * Name of the property that contains the SMTP account password.
   */
  public static final String SMTP_PASS_PROP = "mail.smtp.password";

  /**
   * Name of the property that specifies to use SMTP debug mode.
   */
  public static final String SMTP_DEBUG_PROP = "mail.debug";

  /**
   * Name of property that determines whether or not messages will be delivered when some
   * recipients fail but at least one succeeds.
   */
  public static final String SMTP_SEND_PARTIAL = "mail.smtp.sendpartial";

  /**
   * Name of the property that enables or disables STARTTLS.
   */
  public static final String SMTP_ENABLE_TLS = "mail.smtp.starttls.enable";

  /**
   * Name of the property that indicates the SSLSocketFactory to use when connecting via SSL to
   * server.
   */
  public static final String SMTP_SSL_SOCKETFACTORY = "mail.smtp.ssl.socketFactory";

  private String mailServer_;

  static public InternetAddress toInternetAddress(String argAddress) throws AddressException {
   return new InternetAddress(argAddress);
  }
  
  /**
   * Entries that are not InternetAddress are parsed again from their toString(); any that fail to
   * parse are dropped, so the result can be shorter than the input.
   */
  static public InternetAddress[] toInternetAddresses(Address[] argAddresses) {
    List<InternetAddress> addresses = new ArrayList<>(argAddresses.length);
    for (Address addr : argAddresses) {
      if (addr instanceof InternetAddress) {
        addresses.add((InternetAddress) addr);
      } else {
        InternetAddress iaddr = toInternetAddressSilent(addr.toString());
        if (iaddr != null) {
          addresses.add(iaddr);
        }
      }
    }
    return addresses.toArray(new InternetAddress[addresses.size()]);
  }
  
  /**
   * Stops at the first malformed address and throws; no partial collection is returned.
   */
  static public Collection<InternetAddress> toInternetAddresses(
      Collection<String> argAddresses) throws AddressException {
    Collection<InternetAddress> addresses = new ArrayList<>();
    for (String addr : argAddresses) {
      addresses.add(toInternetAddress(addr));
    }
    return addresses;
  }

  /**
   * Delegates to InternetAddress.parse, so one string may hold several comma-separated addresses.
   */
  static public InternetAddress [] toInternetAddresses(String argAddresses) throws AddressException {
    return InternetAddress.parse(argAddresses);
  }

  static public Collection<InternetAddress> toInternetAddresses(
      String[] argAddresses) throws AddressException {
    return toInternetAddresses(Arrays.asList(argAddresses));
  }

  /**
   * Malformed entries are skipped rather than thrown, so an all-bad input gives an empty
   * collection.
   */
  static public Collection<InternetAddress> toInternetAddressesSilent(
      Collection<String> argAddresses) {
    Collection<InternetAddress> addresses = new ArrayList<>();
    for (String addr : argAddresses) {
      InternetAddress iaddr = toInternetAddressSilent(addr);
      if (iaddr != null) {
       addresses.add(iaddr);
      }
    }
    return addresses;
  }

  /**
   * Returns null instead of throwing when the address cannot be parsed.
   */
  static public InternetAddress toInternetAddressSilent(String argAddress) {
    try {
      return new InternetAddress(argAddress);
    } catch (AddressException e) {
      return null;
    }
  }
  
  /**
   * Defaults to the standard SMTP port when no port is configured.
   */
  private int mailServerPort_ = 25;
  private boolean mailSMTPAuth_;
  private String mailUser_;
  private String mailPassword_;
  private final List<InternetAddress> mailTos_ = new ArrayList<>();
  private InternetAddress mailFrom_;
  private boolean smtpDebug_;
  private boolean sendPartial_;
  private boolean enableTLS_;

  public void addMailTo(InternetAddress argAddress) {
    mailTos_.add(argAddress);
  }
  
  public void addMailTo(String argEmailAddress) throws AddressException {
    addMailTo(new InternetAddress(argEmailAddress));
  }

  /**
   * Falls back to the first recipient when no sender is set, and returns null when neither is set.
   */
  public InternetAddress getMailFrom() {
    if (mailFrom_ != null) {
      return mailFrom_;
    }
    
    // If the from isn't configured, use the "to" field as the default.
    if (!mailTos_.isEmpty()) {
      return mailTos_.get(0);
    }
    
    if (logger_.isDebugEnabled()) {
      logger_.debug("No email was defined in 'From' and 'To' fields");
    }
    return null;
  }
  
  public String getMailPassword() {
    return mailPassword_;
  }
  
  public String getMailServer() {
    return mailServer_;
  }
  
  public int getMailServerPort() {
    return mailServerPort_;
  }

  public boolean getMailSMTPAuth() {
    return mailSMTPAuth_;
  }

  /**
   * Returns a new array on each call, so changing it does not alter the recipient list.
   */
  public InternetAddress[] getMailTos() {
    return mailTos_.toArray(new InternetAddress[mailTos_.size()]);
  }

  public String getMailUser() {
    return mailUser_;
  }

  /**
   * returns if the mail options has a debug flag raised
   * 
   * @return true if defined
   */
  public boolean getSmtpDebug() {
    return smtpDebug_;
  }

  /**
   * build properties required to send SMTP email
   */
  public Properties getSMTPProperties() {
    // Every value is stored as a String except the socket factory, which is stored as an object.
    // getProperty returns null for that key, so read it with get.
    Properties props = new Properties();
    String mailServer = getMailServer();

    props.put(SMTP_DEBUG_PROP, String.valueOf(getSmtpDebug()));
    props.put(SMTP_PORT_PROP, String.valueOf(getMailServerPort()));
    props.put(SMTP_SEND_PARTIAL, String.valueOf(getSmtpSendPartial()));
    // The host key is left out when no server is set rather than written as an empty value.
    if (!StringUtils.isEmpty(mailServer)) {
      props.put(SMTP_HOST_PROP, mailServer);
    }

    boolean useAuth = getMailSMTPAuth();
    props.put(SMTP_AUTH_PROP, String.valueOf(useAuth));
    // User and password are only written when AUTH is on, and empty values are omitted.
    if (useAuth) {
      if (!StringUtils.isEmpty(getMailUser()))
        props.put(SMTP_USER_PROP, getMailUser());
      if (!StringUtils.isEmpty(getMailPassword()))
        props.put(SMTP_PASS_PROP, getMailPassword());
    }

    if (isTLSEnabled()) {
      props.put(SMTP_ENABLE_TLS, "true");

      SSLSocketFactory f = null;
      try {
        f = SslUtils.getSSLSocketFactory();
      } catch (KeyManagementException | NoSuchAlgorithmException | DtvKeyStoreException ex) {
        logger_.warn("ERROR setting ssl socket factory", ex);
      }
      if (f != null) {
        props.put(SMTP_SSL_SOCKETFACTORY, f);
      }
    }

    return props;
  }

  /**
   * returns if the mail options has the smtp Send Partial flag raised
   * 
   * @return true if defined
   */
  public boolean getSmtpSendPartial() {
    return sendPartial_;
  }

  /**
   * Check if TLS is enabled.
   * 
   * @return true when start_tls is set.
   */
  public boolean isTLSEnabled() {
    return enableTLS_;
  }
  
  public void setMailFrom(InternetAddress argMailFrom) {
    this.mailFrom_ = argMailFrom;
  }
  
  public void setMailFrom(String argEmailAddress) {
    try {
      setMailFrom(new InternetAddress(argEmailAddress));
    } catch (AddressException e) {
      // Turns the checked AddressException into an unchecked one, so callers need not declare it.
      throw new IllegalArgumentException("Invalid email address:" + argEmailAddress);
    }
  }
  
  public void setMailFrom(String argEmailAddress, String argPersonalName) throws UnsupportedEncodingException, AddressException {
    InternetAddress addr = new InternetAddress(argEmailAddress);
    // A null or blank personal name is ignored, and the address is kept without a display name.
    if (argPersonalName != null && argPersonalName.trim().length() != 0) {
      addr.setPersonal(argPersonalName);
    }
    setMailFrom(addr);
  }
  
  public void setMailPassword(String argMailPassword) {
    this.mailPassword_ = argMailPassword;
  }
  
  public void setMailServer(String argMailServer) {
    this.mailServer_ = argMailServer;
  }
  
  public void setMailServerPort(int argMailServerPort) {
    this.mailServerPort_ = argMailServerPort;
  }
  
  public void setMailSMTPAuth(boolean argMailSMTPAuth) {
    this.mailSMTPAuth_ = argMailSMTPAuth;
  }
  
  public void setMailTos(InternetAddress[] argMailTos) {
    // Replaces the whole list rather than appending. A null array throws only after the list has
    // been cleared.
    mailTos_.clear();
    mailTos_.addAll(Arrays.asList(argMailTos));
  }
  
  public void setMailTos(String argMailTos) throws AddressException {
    String[] parts = argMailTos.split("[;,]");
    setMailTos(parts);
  }
  
  public void setMailTos(String[] argMailTos) throws AddressException {
    // All addresses are parsed before the list is touched, so one bad entry leaves the old
    // recipients unchanged.
    InternetAddress[] addresses = new InternetAddress[argMailTos.length];
    for(int i=0; i<addresses.length; i++) {
      addresses[i] = new InternetAddress(argMailTos[i]);
    }
    setMailTos(addresses);
  }
  
  public void setMailUser(String argMailUser) {
    this.mailUser_ = argMailUser;
  }

  public void setSmtpDebug(boolean argSmtpDebug) {
    this.smtpDebug_ = argSmtpDebug;
  }

  public void setSmtpSendPartial(boolean argSmtpSendPartial) {
    this.sendPartial_ = argSmtpSendPartial;
  }

  public void setStartTLS(boolean argStartTLS) {
    this.enableTLS_ = argStartTLS;
  }
  
  /**
   * Leaves out user and password so the result can be written to logs.
   */
  public String toSecureString() {
    StringBuffer buffer = new StringBuffer("Server: ");
    buffer.append(String.valueOf(mailServer_));
    buffer.append(" Port: ");
    buffer.append(String.valueOf(mailServerPort_));

    return buffer.toString();
  }

  @Override
  public String toString() {
    // Adds recipients and sender to toSecureString(); credentials are still left out.
    StringBuffer buffer = new StringBuffer("To:");
    for(InternetAddress mailto : mailTos_) {
      buffer.append(mailto.toString()).append(" "); //$NON-NLS-1$
    }
    buffer.append("From: ").append(mailFrom_!=null ? mailFrom_.toString() : "null"); //$NON-NLS-1$
    buffer.append(" "); //$NON-NLS-1$
    buffer.append(toSecureString());

    return buffer.toString();
  }
}
