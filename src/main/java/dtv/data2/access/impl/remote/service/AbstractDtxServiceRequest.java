/*
 * Stores the data source name each request carries, and its final accessors stop subclasses from
 * changing how it is kept.
 */
package dtv.data2.access.impl.remote.service;

public abstract class AbstractDtxServiceRequest implements IDtxServiceRequest {

   private String _dataSourceName;

   @Override
   public final String getDataSourceName() {
      return _dataSourceName;
   }


   public final void setDataSourceName(String argDataSourceName) {
      _dataSourceName = argDataSourceName;
   }
}
