package dtv.service.req;

/**
 * Provide an interface for service request properties.
 */
public interface IServiceRequest {
}
