package dtv.data2x.model;

import dtv.data2.access.IDataModel;

/**
 * API for creating new {@link IDataModel} instances.
 * <p/>
 * Using {@link Class#newInstance()} (or any similar reflective call) is strongly discouraged.
 */
public interface IDataModelFactory {

   /**
    * Creates a new, dirty model instance of the provided class.
    */
   public <T extends IDataModel> T create(Class<T> argType);

   /**
    * Creates a new, transient model instance of the provided class.
    *
    * @see IDataModel.State#TRANSIENT
    */
   public <T extends IDataModel> T createTransient(Class<T> argType);

   /**
    * Creates a new, persistent model instance of the provided class.
    *
    * @see IDataModel.State#PERSISTENT
    */
   public <T extends IDataModel> T createClean(Class<T> argType);

   /**
    * Works on a model the caller already holds and returns it typed as the argument's own T, so
    * the concrete type is kept without a cast.
    */
   public <T extends IDataModel> T makeTransient(T argModel);

   public <T extends IDataModel> T makeDirty(T argModel, boolean argRecursive);

   public <T extends IDataModel> T makeClean(T argModel, boolean argRecursive);

}
