package dtv.service.req;

/**
 * Provide an interface for service response properties.
 */
public interface IServiceResponse {
}
