/*
 * Generic lookup response holding the single found object that the lookup handler stores after
 * decoding.
 */
package dtv.data2.access.impl.remote.service;

public class LookupServiceResponse<O> implements ILookupServiceResponse<O> {

   private O _foundObject;

   @Override
   public O getFoundObject() {
      return _foundObject;
   }


   @Override
   public void setFoundObject(O argFoundObject) {
      _foundObject = argFoundObject;
   }
}
