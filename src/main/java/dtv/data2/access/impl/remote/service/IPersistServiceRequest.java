/*
 * Request carrying the persistables that PersistServiceHandler serializes into a JSON body.
 */
package dtv.data2.access.impl.remote.service;

import dtv.data2.access.IPersistable;

import java.util.List;

public interface IPersistServiceRequest extends IDtxServiceRequest {

   public abstract List<IPersistable> getPersistables();

}
