package dtv.service;

/**
 * Marker interface for services.
 */
public interface IService {
}
