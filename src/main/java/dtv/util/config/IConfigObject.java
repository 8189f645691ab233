package dtv.util.config;

import java.io.Serializable;

/**
 * Marker for an object built from a configuration file.
 */
public interface IConfigObject extends Serializable {
}
