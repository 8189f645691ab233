/*
 * Stand-in for the WebLogic client API (weblogic.xml.crypto.wss.provider.CredentialProvider),
 * which is not served by a public registry.
 */
package weblogic.xml.crypto.wss.provider;

/**
 * Supplies credentials to the WebLogic web service security stack.
 */
public interface CredentialProvider {
}
