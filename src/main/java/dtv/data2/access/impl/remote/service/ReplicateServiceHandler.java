/*
 * Replicates persistables with the same JSON POST as PersistServiceHandler. It adds the
 * organization, retail location and workstation ids and the creation timestamp to the base URL as
 * the query parameters org, loc, wkstn and creation.
 */
package dtv.data2.access.impl.remote.service;

import javax.ws.rs.client.WebTarget;

public class ReplicateServiceHandler
      extends PersistServiceHandler<IReplicateServiceRequest> {

   private static final String PARAM_ORG_ID = "org";
   private static final String PARAM_RTL_LOC_ID = "loc";
   private static final String PARAM_WKSTN_ID = "wkstn";
   private static final String PARAM_CREATION_TIMESTAMP = "creation";

   @Override
   protected WebTarget buildTarget(IReplicateServiceRequest argServiceRequest) {
      // The base target comes first, so the four replication parameters are added to the
      // configured persist URL.
      return super.buildTarget(argServiceRequest)
            .queryParam(PARAM_ORG_ID, argServiceRequest.getOrganizationId())
            .queryParam(PARAM_RTL_LOC_ID, argServiceRequest.getRetailLocationId())
            .queryParam(PARAM_WKSTN_ID, argServiceRequest.getWorkstationId())
            .queryParam(PARAM_CREATION_TIMESTAMP, argServiceRequest.getCreationTimestamp());
   }
}
