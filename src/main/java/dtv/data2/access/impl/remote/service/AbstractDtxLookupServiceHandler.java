/*
 * Performs a remote lookup over JAX-RS and wraps the one decoded result in a lookup response.
 * handleService asks getResponse for a raw HTTP response, which by default is a JSON GET on the
 * target a subclass builds in buildTarget. The base class then turns send failures and error
 * replies into exceptions, and the body text goes to the subclass's deserialize. Once a raw
 * response has been obtained, it is closed on both normal return and exception.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.json.DtxJsonDeserializer;
import dtv.data2.security.DtvSecurityManager;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.AbstractJaxRsHandler;

import javax.inject.Inject;
import javax.swing.SwingUtilities;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class AbstractDtxLookupServiceHandler<REQ extends IDtxServiceRequest, O>
      extends AbstractJaxRsHandler<REQ, ILookupServiceResponse<O>> {

   @Inject
   private DtxJsonDeserializer.Builder _dtxJsonDeserializerBuilder;

   public AbstractDtxLookupServiceHandler() {
      // Every request from this handler asks for JSON, and getResponse(WebTarget) reads this
      // accept type back.
      setAcceptMediaType(MediaType.APPLICATION_JSON_TYPE);
   }


   @Override
   public ILookupServiceResponse<O> handleService(REQ argServiceRequest,
         ServiceType<REQ, ILookupServiceResponse<O>> argServiceType) {
      // calls made on the event dispatch thread are checked against a security permission
      if (SwingUtilities.isEventDispatchThread()) {
         DtvSecurityManager.getInstance().isAllowed("XcenterAccessFromUiThread");
      }
      Response rawResponse = null;
      try {
         try {
            rawResponse = getResponse(argServiceRequest);
         }
         catch (Exception ex) {
            // Any failure while building or sending the request is mapped by the base class's
            // translateException and rethrown.
            throw translateException(ex);
         }

         // Error replies are checked before the body is read, so deserialize only ever sees a
         // response the base class accepted.
         checkForExceptions(rawResponse);

         String jsonResponse = rawResponse.readEntity(String.class);
         O found = deserialize(argServiceRequest, jsonResponse);

         LookupServiceResponse<O> resp = new LookupServiceResponse<>();
         resp.setFoundObject(found);

         return resp;
      }
      finally {
         // rawResponse is still null when getResponse threw, and then there is nothing to close.
         if (rawResponse != null) {
            rawResponse.close();
         }
      }
   }


   protected abstract WebTarget buildTarget(REQ argServiceRequest);


   protected abstract O deserialize(REQ argRequest, String argString);


   /**
    * Each call sets the request's data source on the shared injected builder before building, so
    * the deserializer matches that request.
    */
   protected DtxJsonDeserializer getDeserializer(REQ argRequest) {
      return _dtxJsonDeserializerBuilder
            .setDataSource(argRequest.getDataSourceName())
            .build();
   }


   /**
    * Subclasses may override this to send something other than a GET, as GetByQueryServiceHandler
    * does for queries without SQL.
    */
   protected Response getResponse(REQ argServiceRequest) {
      return getResponse(buildTarget(argServiceRequest));
   }


   protected Response getResponse(WebTarget argTarget) {
      return argTarget
            .request()
            .accept(getAcceptMediaType())
            .get();
   }
}
