/*
 * Base for remote persistence requests; each one exposes the data source name that selects its
 * deserializer.
 */
package dtv.data2.access.impl.remote.service;

import dtv.service.req.IServiceRequest;

public interface IDtxServiceRequest extends IServiceRequest {

   String getDataSourceName();

}
