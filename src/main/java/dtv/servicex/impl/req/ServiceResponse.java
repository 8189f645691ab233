package dtv.servicex.impl.req;

import dtv.service.req.IServiceResponse;

/**
 * This class is intended for internal usage within the service framework only. It is not implementation
 * specific.
 */
public class ServiceResponse implements IServiceResponse {
}
