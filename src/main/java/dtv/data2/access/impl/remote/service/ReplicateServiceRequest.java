/*
 * Replication request made of the persistables from the persist request plus organization, retail
 * location and workstation ids and a creation timestamp. Only the list is set by the constructor.
 * The ids start at zero and the timestamp at null until their setters run. ReplicateServiceHandler
 * sends them as they stand.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IPersistable;

import java.util.List;

public class ReplicateServiceRequest
      extends PersistServiceRequest
      implements IReplicateServiceRequest {

   private long _organizationId;
   private int _retailLocationId;
   private long _workstationId;
   /**
    * Kept as text and passed unchanged as the creation query parameter.
    */
   private String _creationTimestamp;

   public ReplicateServiceRequest(List<IPersistable> argPersistables) {
      super(argPersistables);
   }


   @Override
   public String getCreationTimestamp() {
      return _creationTimestamp;
   }


   @Override
   public long getOrganizationId() {
      return _organizationId;
   }


   @Override
   public int getRetailLocationId() {
      return _retailLocationId;
   }


   @Override
   public long getWorkstationId() {
      return _workstationId;
   }


   public void setCreationTimestamp(String argCreationTimestamp) {
      _creationTimestamp = argCreationTimestamp;
   }


   public void setOrganizationId(long argOrganizationId) {
      _organizationId = argOrganizationId;
   }


   public void setRetailLocationId(int argRetailLocationId) {
      _retailLocationId = argRetailLocationId;
   }


   public void setWorkstationId(long argWorkstationId) {
      _workstationId = argWorkstationId;
   }
}
