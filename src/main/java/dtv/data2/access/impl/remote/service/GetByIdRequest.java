/*
 * Request for one record by its object id, held next to the inherited data source name.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IObjectId;

public class GetByIdRequest
      extends AbstractDtxServiceRequest
      implements IGetByIdRequest {

   private IObjectId _id;

   @Override
   public IObjectId getId() {
      return _id;
   }


   public void setId(IObjectId argId) {
      _id = argId;
   }
}
