/*
 * Sends persistables to the remote service as a JSON POST. It returns an empty service response
 * once the reply passes the base class's error checks. translateRequest serializes the request's
 * persistables together with a read timeout taken from service configuration. That configuration
 * is read through the helper captured by setServiceConfigHelper, so the helper must be set before
 * handleService runs. Subclasses change only the target URL, through buildTarget.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IPersistable;
import dtv.data2.access.json.DtxJsonSerializer;
import dtv.service.req.IServiceResponse;
import dtv.servicex.ServiceType;
import dtv.servicex.impl.AbstractJaxRsHandler;
import dtv.servicex.impl.config.req.ConfigHelper;
import dtv.servicex.impl.config.req.ServiceConfig;
import dtv.servicex.impl.req.ServiceResponse;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersistServiceHandler<REQ extends IPersistServiceRequest>
      extends AbstractJaxRsHandler<REQ, IServiceResponse> {

   private static final Logger LOG = LogManager.getLogger();

   /**
    * Kept here as well as in the base class because getReadTimeout reads this service's
    * configuration through it.
    */
   private ConfigHelper _serviceConfigHelper;

   @Override
   public IServiceResponse handleService(REQ argServiceRequest,
         ServiceType<REQ, IServiceResponse> argServiceType) {
      Response rawResponse = null;
      try {
         try {
            rawResponse = buildTarget(argServiceRequest)
                  .request(MediaType.APPLICATION_JSON_TYPE)
                  .post(translateRequest(argServiceRequest));
            // r copies rawResponse because the lambdas need an effectively final variable, and
            // log4j evaluates them only when debug logging is enabled.
            Response r = rawResponse;
            LOG.debug("Response[{}]: {}", () -> r.getStatus(), () -> r.readEntity(String.class));
         }
         catch (Exception ex) {
            // Covers the IOException from translateRequest's serialization as well as transport
            // failures.
            throw translateException(ex);
         }

         checkForExceptions(rawResponse);

         // No reply data is returned; success means only that checkForExceptions did not throw.
         return new ServiceResponse();
      }
      finally {
         if (rawResponse != null) {
            rawResponse.close();
         }
      }
   }


   @Override
   public void setServiceConfigHelper(ConfigHelper argServiceConfigHelper) {
      _serviceConfigHelper = argServiceConfigHelper;
      super.setServiceConfigHelper(argServiceConfigHelper);
   }


   /**
    * The default target is the configured base URL, and ReplicateServiceHandler appends its query
    * parameters to it.
    */
   protected WebTarget buildTarget(REQ argServiceRequest) {
      return getBaseWebTarget();
   }


   private int getReadTimeout() {
      ServiceConfig serviceConfig =
            _serviceConfigHelper.getRootConfig().getServiceConfig(getServiceId());
      Object rto = serviceConfig.getParameterValue(ServiceConfig.PARAM_READ_TIMEOUT);
      // The configured value, or DEFAULT_READ_TIMEOUT when none is set, is multiplied by 1000, so
      // 30 becomes 30000; a non-numeric value throws NumberFormatException.
      int readTimeout = rto != null ? Integer.parseInt(rto.toString()) : DEFAULT_READ_TIMEOUT;
      return readTimeout * 1000;
   }


   private Entity<String> translateRequest(REQ argServiceRequest)
         throws IOException {
      List<IPersistable> persistables = argServiceRequest.getPersistables();
      // A new serializer is created for each request, so no serializer state is shared between
      // calls.
      DtxJsonSerializer serializer = new DtxJsonSerializer();
      String request = serializer.serialize(persistables, getReadTimeout());
      return Entity.entity(request, MediaType.APPLICATION_JSON_TYPE);
   }
}
