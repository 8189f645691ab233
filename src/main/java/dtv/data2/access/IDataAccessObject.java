package dtv.data2.access;

/**
 * Holds the persistent state of one model: its id, its field values and its object state.
 */
public interface IDataAccessObject extends IPersistable {

   IObjectId getObjectId();

   int getObjectState();

   void setObjectState(int argState);
}
