/*
 * Exposes the factory an implementor uses to create data models.
 */
package dtv.data2x.model;

public interface IDataModelFactoryReporter {
   public IDataModelFactory getDataModelFactory();
}
