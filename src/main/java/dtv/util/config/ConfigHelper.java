package dtv.util.config;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads a configuration file from the class path into configuration objects, once. The root
 * element becomes a T (the type argument a subclass gives); an element with a <code>Class</code>
 * attribute becomes a new instance of that {@link AbstractParentConfig}; an element with child
 * elements and no class becomes a {@link MapConfig}; any other element becomes a
 * {@link StringConfig} of its trimmed text. Each child is handed to its parent through
 * {@link AbstractParentConfig#setConfigObject(String, IConfigObject)} under its tag name.
 *
 * @param <T> the type of the root configuration object
 */
public abstract class ConfigHelper<T extends AbstractParentConfig> {

  private static final Logger LOG = LogManager.getLogger(ConfigHelper.class);

  /** The attribute naming the class of an element's configuration object. */
  private static final String CLASS_ATTRIBUTE = "Class";

  private T _rootConfig;

  /**
   * Gets the configuration, loading <code>getConfigFileName() + ".xml"</code> from the class path
   * on the first call.
   *
   * @return the root configuration object
   * @throws IllegalStateException when the file is missing, does not parse or names a class that
   *         cannot be made
   */
  public synchronized T getRootConfig() {
    if (_rootConfig == null) {
      _rootConfig = load();
    }
    return _rootConfig;
  }

  /**
   * Gets the base name of the configuration file.
   *
   * @return the file name without ".xml"
   */
  protected abstract String getConfigFileName();

  private IConfigObject build(Element argElement, Class<? extends AbstractParentConfig> argClass, ClassLoader argLoader)
      throws ReflectiveOperationException {
    List<Element> children = new ArrayList<>();
    for (Node node = argElement.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.add((Element)node);
      }
    }

    String className = argElement.getAttribute(CLASS_ATTRIBUTE).trim();
    AbstractParentConfig config;
    if (argClass != null) {
      config = argClass.getDeclaredConstructor().newInstance();
    } else if (!className.isEmpty()) {
      config = Class.forName(className, true, argLoader).asSubclass(AbstractParentConfig.class)
          .getDeclaredConstructor().newInstance();
    } else if (!children.isEmpty()) {
      config = new MapConfig();
    } else {
      return new StringConfig(argElement.getTextContent().trim());
    }

    for (Element child : children) {
      config.setConfigObject(child.getTagName(), build(child, null, argLoader));
    }
    return config;
  }

  @SuppressWarnings("unchecked")
  private Class<T> getRootClass() {
    Class<?> type = getClass();
    while (type.getSuperclass() != ConfigHelper.class) {
      type = type.getSuperclass();
    }
    return (Class<T>)((ParameterizedType)type.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  private T load() {
    String fileName = getConfigFileName() + ".xml";
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = getClass().getClassLoader();
    }
    try (InputStream in = loader.getResourceAsStream(fileName)) {
      if (in == null) {
        throw new IllegalStateException("Configuration file " + fileName + " is not on the class path");
      }
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      T config = getRootClass().cast(build(root, getRootClass(), loader));
      LOG.debug("Loaded configuration file {}", fileName);
      return config;
    } catch (IllegalStateException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IllegalStateException("Configuration file " + fileName + " could not be loaded", ex);
    }
  }
}
