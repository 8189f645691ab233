/*
 * Base for adapters that accept no configuration. Any parameter passed in is ignored and only
 * noted in the debug log.
 */
package dtv.servicex.impl;

import dtv.servicex.IAdapter;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAdapter implements IAdapter {

  private static final Logger _logger = LogManager.getLogger(AbstractAdapter.class);

  @Override
  public void setParameter(String argName, Object argValue) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Parameter [" + argName + "] is not supported by class " + getClass());
    }
  }

  /**
   * Routes each entry through setParameter, so a subclass override handles bulk parameters too. An
   * empty map does nothing.
   */
  public void setParameters(Map<String, Object> argParameters) {
    for (Map.Entry<String, Object> entry : argParameters.entrySet()) {
      setParameter(entry.getKey(), entry.getValue());
    }
  }
}
