package dtv.xst.dao.ctl;

import dtv.data2.access.IDataModel;

import java.util.Date;

/**
 * A service request queued to be sent again.
 */
public interface IServiceRetry extends IDataModel {

   void setOrganizationId(long argOrganizationId);

   void setRetailLocationId(int argRetailLocationId);

   void setWorkstationId(long argWorkstationId);

   /** @param argProcessingWorkstationId the workstation that retries the request, or null */
   void setProcessingWorkstationId(Long argProcessingWorkstationId);

   String getRetryId();

   void setRetryId(String argRetryId);

   String getServiceId();

   void setServiceId(String argServiceId);

   String getServiceType();

   void setServiceType(String argServiceType);

   String getRetryType();

   void setRetryType(String argRetryType);

   void setEntryDateTime(Date argEntryDateTime);

   int getRetryCount();

   void setRetryCount(int argRetryCount);

   /** @param argLastAttemptTime the time of the last attempt, in milliseconds since the epoch */
   void setLastAttemptTime(long argLastAttemptTime);

   String getRequestData();

   void setRequestData(String argRequestData);

   void setContextInfo(String argContextInfo);
}
