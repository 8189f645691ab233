/*
 * Stand-in for the WebLogic client API (weblogic.xml.crypto.wss.provider.Purpose), which is not
 * served by a public registry.
 */
package weblogic.xml.crypto.wss.provider;

/**
 * The purpose a credential is asked for.
 */
public class Purpose {
}
