package dtv.data2.access;

import java.util.List;

/**
 * The results of a query.
 */
public interface IQueryResultList<T> extends List<T> {
}
