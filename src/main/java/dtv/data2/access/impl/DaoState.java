package dtv.data2.access.impl;

/**
 * The persistence state of a data access object.
 */
public enum DaoState {
   /** Not yet stored. */
   NEW,
   /** Stored and unchanged since. */
   CLEAN,
   /** To be removed when persisted. */
   DELETED;

   /**
    * @return the state as an int
    */
   public int intVal() {
      return ordinal();
   }
}
