/*
 * Response to a persist request; it adds nothing to the base service response.
 */
package dtv.data2x.req;

import dtv.service.req.IServiceResponse;

public interface IPersistResponse extends IServiceResponse {
}
