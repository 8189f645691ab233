/*
 * A Spring factory bean whose product is itself, exposed under the IServiceHandlerFactory type,
 * that turns a service type into its handler bean. The bean name comes from the retry handler id
 * for retry types and from the handler id otherwise; the service mappings may replace it, and the
 * bean is then fetched from the bean factory. Parameters from the ServiceConfig registered for the
 * handler's service id are applied before the handler is returned. setBeanFactory and
 * setServiceConfigHelper must be called before any lookup.
 */
package dtv.servicex.impl;

import dtv.service.req.IServiceRequest;
import dtv.service.req.IServiceResponse;
import dtv.servicex.IServiceHandler;
import dtv.servicex.IServiceHandlerFactory;
import dtv.servicex.RetryServiceType;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.config.req.ConfigHelper;
import dtv.servicex.impl.config.req.ServiceConfig;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class ServiceHandlerFactoryBean implements FactoryBean<Object>, IServiceHandlerFactory,
    BeanFactoryAware {

  private static final Logger LOG = LogManager.getLogger();
  private Class<IServiceHandlerFactory>
      _serviceHandlerLocatorInterface = IServiceHandlerFactory.class;
  private BeanFactory _beanFactory;
  private Properties _serviceMappings;
  private ConfigHelper _serviceConfigHelper;

  @Override
  public Object getObject() {
    return this;
  }

  @Override
  public Class<?> getObjectType() {
    return _serviceHandlerLocatorInterface;
  }

  @Override
  public <REQ extends IServiceRequest, RESP extends IServiceResponse> IServiceHandler<REQ, RESP> getServiceHandler(
      ServiceType<REQ, RESP> argServiceType) {
    String beanName;
    // Checked first, so retry types resolve to their retry handler id and not the normal handler
    // id.
    if (argServiceType instanceof RetryServiceType) {
      beanName = ((RetryServiceType) argServiceType).getRetryServiceHandlerId();
    } else {
      beanName = argServiceType.getServiceHandlerId();
    }

    // Mappings are optional; a mapping A=B makes a request for bean A load bean B, and names with
    // no mapping stay as they are.
    if (_serviceMappings != null) {
      String mappedName = _serviceMappings.getProperty(beanName);
      if (mappedName != null) {
        beanName = mappedName;
      }
    }

    try {
      // Parameters are applied on every lookup, so a shared bean instance has them set again each
      // time.
      @SuppressWarnings("unchecked")
      IServiceHandler<REQ, RESP> serviceHandler = (IServiceHandler<REQ, RESP>) _beanFactory
          .getBean(beanName);

      // see if there is a ServiceConfig instance registered for the service id
      ServiceConfig serviceConfig = _serviceConfigHelper.getRootConfig()
          .getServiceConfig(serviceHandler.getServiceId());
      if (serviceConfig != null) {
        // if there are parameters, apply them to handler
        for (Map.Entry<String, Object> entry : serviceConfig.getParameters().entrySet()) {
          serviceHandler.setParameter(entry.getKey(), entry.getValue());
        }
      }
      return serviceHandler;
    } catch (NoSuchBeanDefinitionException ex) {
      // NoSuchBeanDefinitionException is itself a RuntimeException, so this catch must come first;
      // throwing logs at the given level and returns the same exception, which is then rethrown.
      throw LOG.throwing(getNotFoundLoggingLevel(), ex);
    } catch (RuntimeException ex) {
      throw LOG.throwing(Level.WARN, ex);
    }
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  @Override
  public void setBeanFactory(BeanFactory argBeanFactory) throws BeansException {
    _beanFactory = argBeanFactory;
  }

  public void setServiceConfigHelper(ConfigHelper argServiceConfigHelper) {
    _serviceConfigHelper = argServiceConfigHelper;
  }

  /**
   * Specify mappings between service type bean names and service handler bean names.
   *
   * @param argServiceMappings service mapping between service type bean names and service handler
   *                           bean names
   */
  public void setServiceMappings(Properties argServiceMappings) {
    _serviceMappings = argServiceMappings;
  }

  /**
   * Returns logging level when service handler is not found.
   *
   * @return level
   */
  protected Level getNotFoundLoggingLevel() {
    // Subclasses can override this to change the level.
    return Level.WARN;
  }
}
