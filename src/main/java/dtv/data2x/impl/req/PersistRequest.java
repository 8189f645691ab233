/*
 * Lists the models to persist in argument order; the list is fixed-size and backed by the given
 * array, so adds and removes fail.
 */
package dtv.data2x.impl.req;

import dtv.data2.access.IPersistable;
import dtv.data2x.req.IPersistRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Asks for the given models to be persisted.
 */
public class PersistRequest<M extends IPersistable> implements IPersistRequest<M> {

   private final List<M> _models;

   @SafeVarargs
   public PersistRequest(M... argModels) {
      _models = Arrays.asList(argModels);
   }

   @Override
   public List<M> getModelsToPersist() {
      return _models;
   }
}
