/*
 * Persist request that adds the origin ids and the creation timestamp sent as replication query
 * parameters.
 */
package dtv.data2.access.impl.remote.service;

public interface IReplicateServiceRequest extends IPersistServiceRequest {

   String getCreationTimestamp();

   long getOrganizationId();

   int getRetailLocationId();

   long getWorkstationId();

}
