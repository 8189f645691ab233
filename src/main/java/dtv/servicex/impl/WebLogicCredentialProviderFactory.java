package dtv.servicex.impl;

import java.util.ArrayList;
import java.util.List;

import weblogic.xml.crypto.wss.provider.CredentialProvider;

/**
 * Factory to construct credential providers for WebLogic proxies to use for SOAP authentication.
 *
 *
 */
public class WebLogicCredentialProviderFactory {

    /**
     * Constructs a listing of credential providers to be used for the specified service. This currently only contains the single UNT provider.
     *
     * @param argProvider A credential provider.
     * @param argServiceId The service identifier for the credentials.
     * @return A listing of credential providers.
     */
    public static List<CredentialProvider> getCredentials(ServiceCredentialProvider argProvider, String argServiceId) {
        // Each call builds a new list with one UNT provider bound to the given service id.
        List<CredentialProvider> credentialProviders = new ArrayList<>();
        credentialProviders.add(new WebLogicClientUNTCredentialProvider(argProvider, argServiceId));

        return credentialProviders;
    }

}
