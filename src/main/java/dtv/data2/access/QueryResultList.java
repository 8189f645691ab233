package dtv.data2.access;

import java.util.ArrayList;

/**
 * The results of a query, in the order they were found.
 */
public class QueryResultList<T> extends ArrayList<T> implements IQueryResultList<T> {

   private static final long serialVersionUID = 1L;
}
