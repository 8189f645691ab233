package dtv.servicex.impl;

import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.IDtvDecrypter;
import dtv.util.security.ICredentialProvider;

import weblogic.security.UsernameAndPassword;
import weblogic.security.service.ContextHandler;
import weblogic.wsee.security.unt.ClientUNTCredentialProvider;
import weblogic.xml.crypto.wss.provider.Purpose;

/**
 * UNT credential provider for WSS/Weblogic stack services.
 *
 *
 */
public class WebLogicClientUNTCredentialProvider extends ClientUNTCredentialProvider {

    private static final long serialVersionUID = 1L;

    private final ServiceCredentialProvider _credentialProvider;
    private final String _serviceId;

    /**
     * Constructor.
     * @param argCredentialProvider A service credential provider.
     * @param argServiceId The service identifier for the credentials being requested.
     */
    public WebLogicClientUNTCredentialProvider(ServiceCredentialProvider argCredentialProvider, String argServiceId) {
        // The superclass values are not what this class returns. getCredential builds the
        // credential from the provider on each call.
        super(" ".getBytes(), " ".getBytes());
        this._credentialProvider = argCredentialProvider;
        this._serviceId = argServiceId;
    }

    /**
     * Returns the decrypted username and password configured for the service.
     *
     * @param argTokenType A token type.
     * @param argIssuerName The issuer of the token.
     * @param argCtxHandler The context handler for the message.
     * @param argPurpose The purpose (unused).
     * @return A UNT.
     */
    @Override
    public Object getCredential(String argTokenType, String argIssuerName, ContextHandler argCtxHandler, Purpose argPurpose) {
        // Credentials are looked up and decrypted on every call, so changes to the configured
        // values take effect without a new provider. Values that are not encrypted pass through as
        // they are.
        IDtvDecrypter decrypter = DtvDecrypter.getInstance("config");
        ICredentialProvider.ServiceCredentials credentials = this._credentialProvider.getCredentials(this._serviceId);
        String user = decrypter.decryptIfEncrypted(credentials.getUserName());
        String password = decrypter.decryptIfEncrypted(credentials.getPassword());
        // The password is handed over as a char array, as UsernameAndPassword takes it.
        return new UsernameAndPassword(user, password.toCharArray());
    }

}
