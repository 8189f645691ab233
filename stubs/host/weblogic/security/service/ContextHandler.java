/*
 * Stand-in for the WebLogic client API (weblogic.security.service.ContextHandler), which is not
 * served by a public registry.
 */
package weblogic.security.service;

/**
 * Message context handed to credential providers.
 */
public interface ContextHandler {
}
