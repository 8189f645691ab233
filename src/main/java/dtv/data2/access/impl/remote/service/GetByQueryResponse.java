package dtv.data2.access.impl.remote.service;

/**
 * Untyped lookup response holding whatever object a query returned, through a plain getter and
 * setter.
 */
public class GetByQueryResponse implements ILookupServiceResponse<Object> {

   private Object _foundObject;

   @Override
   public Object getFoundObject() {
      return _foundObject;
   }


   @Override
   public void setFoundObject(Object argFoundObject) {
      _foundObject = argFoundObject;
   }
}
