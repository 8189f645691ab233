package dtv.util.config;

/**
 * A configuration object built from an element with child elements; the loader hands it each
 * child through {@link #setConfigObject(String, IConfigObject)}.
 */
public abstract class AbstractParentConfig implements IConfigObject {

  private static final long serialVersionUID = 1L;

  private boolean _dirty = true;

  /**
   * Takes a child configuration object.
   *
   * @param argKey the tag name of the child element
   * @param argValue the configuration object built from it
   */
  public abstract void setConfigObject(String argKey, IConfigObject argValue);

  /**
   * Marks this object as holding no unsaved changes.
   */
  protected void setClean() {
    _dirty = false;
  }
}
