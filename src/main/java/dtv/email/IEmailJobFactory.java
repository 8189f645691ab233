package dtv.email;

import dtv.util.security.ICredentialProvider;

/**
 * Defines a factory of mail jobs.
 *
 * @param <J> the type of mail job created
 */
public interface IEmailJobFactory<J extends IEmailJob> {
  J createJob(); 

  /**
   * Returns the factory, so the call can be chained before createJob().
   */
  IEmailJobFactory<J> setServiceCredentials(ICredentialProvider.ServiceCredentials argServiceCredentials);
}
