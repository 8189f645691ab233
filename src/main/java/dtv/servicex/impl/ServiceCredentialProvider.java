package dtv.servicex.impl;

import dtv.data2.access.DataFactory;
import dtv.data2.access.QueryKey;
import dtv.util.AgedHashMap;
import dtv.util.DateUtils;
import dtv.util.security.ICredentialProvider;
import dtv.xst.dao.sec.IServiceCredential;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provider for {@link ICredentialProvider.ServiceCredentials} information.
 * Credential information based on {@link IServiceCredential} data objects. Will use a cached
 * version of credential information when available and only refresh periodically.
 *
 */
public class ServiceCredentialProvider implements ICredentialProvider {


  private static final Logger LOG = LogManager.getLogger(ServiceCredentialProvider.class);

  /**
   * Read from a system property, in minutes, with a default of 60. Cached entries in both maps age
   * out after this interval.
   */
  private static final int REFRESH_INTERVAL =
      Integer.getInteger("dtv.servicex.credentials.refreshIntervalMinutes", 60);

  private static final QueryKey<IServiceCredential> VALID_SERVICE_CREDENTIALS =
      new QueryKey<>("VALID_SERVICE_CREDENTIALS", IServiceCredential.class);
  private static final QueryKey<IServiceCredential> EXPIRED_SERVICE_CREDENTIALS =
      new QueryKey<>("EXPIRED_SERVICE_CREDENTIALS", IServiceCredential.class);
  private Properties _credentialIdMapping;
  private Map<String, ServiceCredentials>
      _alternativeServiceCredentialMap = Collections.emptyMap();
  private Map<String, ServiceCredentials> _credentialsMap = Collections.synchronizedMap(
      new AgedHashMap<>(REFRESH_INTERVAL, TimeUnit.MINUTES));
  private Map<String, List<ServiceCredentials>> _validCredentialsMap = Collections
      .synchronizedMap(new AgedHashMap<>(REFRESH_INTERVAL, TimeUnit.MINUTES));

  /**
   * Expire cache for the specified service id or credential identifier.
   *
   * @param argServiceId service id or credential identifier
   */
  public void expireCache(String argServiceId) {
    if (argServiceId == null || argServiceId.isEmpty()) {
      return;
    }

    // The key is mapped exactly as lookups map it, so passing either a service id or its
    // credential id clears the entry.
    _credentialsMap
        .remove(_credentialIdMapping.containsKey(argServiceId)
            ? _credentialIdMapping.get(argServiceId)
            : argServiceId);
    _validCredentialsMap
        .remove(_credentialIdMapping.containsKey(argServiceId)
            ? _credentialIdMapping.get(argServiceId)
            : argServiceId);
  }

  @Override
  public ServiceCredentials getCredentials(String argServiceId) {
    String credentialsId = argServiceId;
    // setCredentialIdMapping must have been called first. There is no null check on the mapping.
    if (_credentialIdMapping.containsKey(argServiceId)) {
      credentialsId = (String) _credentialIdMapping.get(argServiceId);
    }
    // computeIfAbsent stores nothing when the function returns null, so a missing credential is
    // queried again on every call.
    return _credentialsMap.computeIfAbsent(credentialsId, key -> {
      List<IServiceCredential> creds = getLatestCredentialsDtx(key);
      if (creds != null && !creds.isEmpty()) {
        if (creds.size() > 1) {
          LOG.warn("Found more than one valid credentials for the service id [" + key
              + "]. Returning the one with the most recent effective date");
        }
        // Takes the first row. The "most recent" in the warning depends on the query's ordering.
        IServiceCredential cred = creds.get(0);
        return new ServiceCredentials(cred.getUserName(), cred.getPassword(),
            Optional.ofNullable(cred.getExpirationDate()));
      } else {
        // The alternative map is consulted only when the database has no valid credentials.
        return _alternativeServiceCredentialMap.get(key);
      }
    });
  }

  @Override
  public ICredentialProvider.ServiceCredentials getExpiredCredentials(String argServiceId) {
    // do not want to use cache here
    List<IServiceCredential> creds = getExpiredCredentialsDtx(argServiceId);
    if (creds != null && !creds.isEmpty()) {
      IServiceCredential cred = creds.get(0);
      return new ICredentialProvider.ServiceCredentials(cred.getUserName(),
          cred.getPassword(), Optional.ofNullable(cred.getExpirationDate()));
    }
    return null;
  }

  /**
   * Retrieve service credentials for the specified service id but only if these credentials have
   * expired.
   *
   * @param argServiceId service id
   * @return list of service credentials or {@code null}
   */
  public List<IServiceCredential> getExpiredCredentialsDtx(String argServiceId) {
    // do not want to use cache here
    Map<String, Object> params = new HashMap<>();
    params.put("argServiceId", argServiceId);
    // The same instant serves as both the effective-date and expiration-date parameter.
    Date now = DateUtils.getNewDate();
    params.put("argEffectiveDate", now);
    params.put("argExpirationDate", now);
    return DataFactory.getObjectByQueryNoThrow(EXPIRED_SERVICE_CREDENTIALS, params);
  }

  /**
   * Retrieve latest service credentials for the specified service id.
   *
   * @param argServiceId service id
   * @return list of service credentials or {@code null}
   */
  public List<IServiceCredential> getLatestCredentialsDtx(String argServiceId) {
    Map<String, Object> params = new HashMap<>();
    params.put("argServiceId", argServiceId);
    Date now = DateUtils.getNewDate();
    params.put("argEffectiveDate", now);
    params.put("argExpirationDate", now);
    return DataFactory.getObjectByQueryNoThrow(VALID_SERVICE_CREDENTIALS, params);
  }

  @Override
  public List<ServiceCredentials> getValidCredentials(String argServiceId) {
    String credentialsId = argServiceId;
    if (_credentialIdMapping.containsKey(argServiceId)) {
      credentialsId = (String) _credentialIdMapping.get(argServiceId);
    }
    // An empty list is cached, unlike null, so an absent credential is not queried again until the
    // entry ages out.
    return _validCredentialsMap.computeIfAbsent(credentialsId, key -> {
      Map<String, Object> params = new HashMap<>();
      params.put("argServiceId", key);
      // Time is cleared, so expiration is compared against the start of today, and no effective
      // date is passed.
      params.put("argExpirationDate", DateUtils.clearTime(DateUtils.getNewDate()));
      List<IServiceCredential> creds = DataFactory.getObjectByQueryNoThrow(VALID_SERVICE_CREDENTIALS, params);
      List<ServiceCredentials> serviceCredentials = new ArrayList<>();
      if (creds != null && !creds.isEmpty()) {
        for(IServiceCredential cred : creds) {
          serviceCredentials.add(new ServiceCredentials(cred.getUserName(), cred.getPassword(),
                  Optional.ofNullable(cred.getExpirationDate())));
        }
        return serviceCredentials;
      } else {
        ServiceCredentials serviceCredential = _alternativeServiceCredentialMap.get(key);
        if(serviceCredential != null) {
          serviceCredentials.add(serviceCredential);
        }
        return serviceCredentials;
      }
    });
  }

  /**
   * Configure overriding service credentials for specified service ids or credential identifier.
   *
   * @param argAlternativeServiceCredentialMap service credentials associated with a service id or
   *                                           credential identifier
   */
  public void setAlternativeServiceCredentialMap(
      Map<String, ServiceCredentials> argAlternativeServiceCredentialMap) {

    // Stored as given. It stays an empty map until this is called.
    _alternativeServiceCredentialMap = argAlternativeServiceCredentialMap;
  }

  /**
   * Configure service identifier to credential identifier mappings.
   *
   * @param argMapping mapping between service identifier and credential identifier
   */
  public void setCredentialIdMapping(Properties argMapping) {
    _credentialIdMapping = argMapping;
  }
}
