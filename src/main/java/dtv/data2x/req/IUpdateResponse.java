package dtv.data2x.req;

import dtv.service.req.IServiceResponse;

/**
 * Pairs with IUpdateRequest; only the affected row count comes back, never rows.
 */
public interface IUpdateResponse extends IServiceResponse {
   /**
    * Number of successfully updated rows; ideally is non-negative
    */
   int getUpdatedCount();
}
