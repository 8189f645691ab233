package dtv.data2.access;

/**
 * Names a query and the type of its results.
 */
public interface IQueryKey<T> {

   String getQueryId();
}
