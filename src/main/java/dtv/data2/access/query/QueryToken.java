package dtv.data2.access.query;

/**
 * Identifies one lookup.
 */
public class QueryToken {
}
