package dtv.data2.access;

/**
 * Marker for anything that can be made persistent.
 */
public interface IPersistable {
}
