package dtv.util.security;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Supplies the credentials a service is called with.
 */
public interface ICredentialProvider {

  /**
   * Gets the current credentials of a service.
   *
   * @param argServiceId the service id
   * @return the credentials, or null when none are configured
   */
  ServiceCredentials getCredentials(String argServiceId);

  /**
   * Gets the credentials of a service that have expired.
   *
   * @param argServiceId the service id
   * @return the credentials, or null when none have expired
   */
  ServiceCredentials getExpiredCredentials(String argServiceId);

  /**
   * Gets every credential of a service that is still valid.
   *
   * @param argServiceId the service id
   * @return the credentials
   */
  List<ServiceCredentials> getValidCredentials(String argServiceId);

  /**
   * A user name and password, with the date they expire, if any.
   */
  static class ServiceCredentials {
    private final String _userName;
    private final String _password;
    private final Optional<Date> _expirationDate;

    /**
     * Constructor.
     *
     * @param argUserName the user name
     * @param argPassword the password
     * @param argExpirationDate when the credentials expire, if they do
     */
    public ServiceCredentials(String argUserName, String argPassword, Optional<Date> argExpirationDate) {
      _userName = argUserName;
      _password = argPassword;
      _expirationDate = argExpirationDate;
    }

    /**
     * Gets the expiration date.
     *
     * @return when the credentials expire, if they do
     */
    public Optional<Date> getExpirationDate() {
      return _expirationDate;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword() {
      return _password;
    }

    /**
     * Gets the user name.
     *
     * @return the user name
     */
    public String getUserName() {
      return _userName;
    }
  }
}
