package dtv.data2.access;

/**
 * Marker for query results.
 */
public interface IQueryResult {
}
