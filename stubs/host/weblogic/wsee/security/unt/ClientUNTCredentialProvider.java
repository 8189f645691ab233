/*
 * Stand-in for the WebLogic client API (weblogic.wsee.security.unt.ClientUNTCredentialProvider),
 * which is not served by a public registry; it only lets the project's credential provider
 * compile and run.
 */
package weblogic.wsee.security.unt;

import java.io.Serializable;

import weblogic.security.UsernameAndPassword;
import weblogic.security.service.ContextHandler;
import weblogic.xml.crypto.wss.provider.CredentialProvider;
import weblogic.xml.crypto.wss.provider.Purpose;

/**
 * Username token credential provider holding a fixed user name and password.
 */
public class ClientUNTCredentialProvider implements CredentialProvider, Serializable {

  private static final long serialVersionUID = 1L;

  private final byte[] _username;
  private final byte[] _password;

  public ClientUNTCredentialProvider(byte[] argUsername, byte[] argPassword) {
    _username = argUsername;
    _password = argPassword;
  }

  /**
   * Returns the user name and password given to the constructor.
   */
  public Object getCredential(String argTokenType, String argIssuerName, ContextHandler argContext,
      Purpose argPurpose) {
    return new UsernameAndPassword(new String(_username), new String(_password).toCharArray());
  }
}
