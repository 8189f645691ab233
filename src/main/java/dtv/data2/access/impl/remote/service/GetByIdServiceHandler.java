/*
 * Fetches a single data model by its object id. The URL is the base target plus the id's type name
 * and the id's string form as two path segments. The local retail location id is added as a query
 * parameter. The JSON reply is decoded by a deserializer bound to the request's data source.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.IPersistenceDefaults;
import dtv.data2.access.IDataModel;
import dtv.data2.access.IObjectId;
import dtv.data2.access.json.DtxJsonDeserializer;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.client.WebTarget;

public class GetByIdServiceHandler
      extends AbstractDtxLookupServiceHandler<IGetByIdRequest, IDataModel> {

   @Inject
   private IPersistenceDefaults _persistenceDefaults;

   @Override
   protected WebTarget buildTarget(IGetByIdRequest argServiceRequest) {
      IObjectId id = argServiceRequest.getId();

      return getBaseWebTarget()
            .queryParam("argRetailLocation", _persistenceDefaults.getRetailLocationId().toString())
            .path(id.getDtxTypeName())
            .path(id.toString());
   }


   @Override
   protected IDataModel deserialize(IGetByIdRequest argRequest, String argString) {
      DtxJsonDeserializer des = getDeserializer(argRequest);
      try {
         return des.deserializeModel(argString);
      } catch (IOException | ClassNotFoundException ex) {
         // Decoding failures are wrapped in an Error because deserialize cannot declare checked
         // exceptions.
         throw new Error(ex);
      }
   }
}
