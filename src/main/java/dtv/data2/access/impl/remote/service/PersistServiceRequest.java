/*
 * Persist request holding the list of persistables given at construction, stored as passed and
 * returned by a final getter.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IPersistable;

import java.util.List;

public class PersistServiceRequest
      extends AbstractDtxServiceRequest
      implements IPersistServiceRequest {

   private final List<IPersistable> _persistables;

   public PersistServiceRequest(List<IPersistable> argPersistables) {
      _persistables = argPersistables;
   }


   @Override
   public final List<IPersistable> getPersistables() {
      return _persistables;
   }
}
