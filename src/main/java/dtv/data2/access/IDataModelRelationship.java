package dtv.data2.access;

/**
 * A relationship from one model to another.
 */
public interface IDataModelRelationship {

   /**
    * @return the id of the object the relationship leads to
    */
   IObjectId getChildObjectId();
}
