package dtv.data2.access.impl;

/**
 * A persistence strategy that can replicate instead of persist.
 */
public interface IReplicationPersistenceStrategy {

   void setForReplication(boolean argValue);
}
