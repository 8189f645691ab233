/*
 * Holds a queued service retry as named properties in the generic data model, each accessor
 * reading or writing one property by its string name through getValue and setValue. The
 * constructor hands the superclass the type name and four key properties, so organization,
 * location, workstation and retry id must all be set before the model has a full id. The boxed
 * types stored here (Long, Integer, Long, String for the key) are the types an ObjectId for this
 * type carries, as in 1L, 101, 3L, "none".
 */
package dtv.xst.dao.ctl.impl;

import dtv.data2.access.impl.AbstractDataModel;
import dtv.xst.dao.ctl.IServiceRetry;

import java.util.Date;

/**
 * Model of DTX type ServiceRetry, keyed by organization, location, workstation and retry id.
 */
public class ServiceRetryModel extends AbstractDataModel implements IServiceRetry {

   public ServiceRetryModel() {
      // The first argument names the DTX type; the rest name the key properties in key order.
      super("ServiceRetry", "organizationId", "retailLocationId", "workstationId", "retryId");
   }

   @Override
   public void setOrganizationId(long argOrganizationId) {
      setValue("organizationId", argOrganizationId);
   }

   @Override
   public void setRetailLocationId(int argRetailLocationId) {
      setValue("retailLocationId", argRetailLocationId);
   }

   @Override
   public void setWorkstationId(long argWorkstationId) {
      setValue("workstationId", argWorkstationId);
   }

   /**
    * Takes a Long rather than a long so that null can be stored; the test model sets it to null
    * and expects the null to come back unchanged.
    */
   @Override
   public void setProcessingWorkstationId(Long argProcessingWorkstationId) {
      setValue("processingWorkstationId", argProcessingWorkstationId);
   }

   @Override
   public String getRetryId() {
      return (String) getValue("retryId");
   }

   @Override
   public void setRetryId(String argRetryId) {
      setValue("retryId", argRetryId);
   }

   @Override
   public String getServiceId() {
      return (String) getValue("serviceId");
   }

   @Override
   public void setServiceId(String argServiceId) {
      setValue("serviceId", argServiceId);
   }

   @Override
   public String getServiceType() {
      return (String) getValue("serviceType");
   }

   @Override
   public void setServiceType(String argServiceType) {
      setValue("serviceType", argServiceType);
   }

   @Override
   public String getRetryType() {
      return (String) getValue("retryType");
   }

   @Override
   public void setRetryType(String argRetryType) {
      setValue("retryType", argRetryType);
   }

   @Override
   public void setEntryDateTime(Date argEntryDateTime) {
      setValue("entryDateTime", argEntryDateTime);
   }

   @Override
   public int getRetryCount() {
      // The stored Integer is unboxed, so a null property value would throw a NullPointerException
      // here.
      return (Integer) getValue("retryCount");
   }

   @Override
   public void setRetryCount(int argRetryCount) {
      setValue("retryCount", argRetryCount);
   }

   @Override
   public void setLastAttemptTime(long argLastAttemptTime) {
      // Stored as a Long count of milliseconds, not as a Date, unlike entryDateTime.
      setValue("lastAttemptTime", argLastAttemptTime);
   }

   @Override
   public String getRequestData() {
      return (String) getValue("requestData");
   }

   @Override
   public void setRequestData(String argRequestData) {
      setValue("requestData", argRequestData);
   }

   @Override
   public void setContextInfo(String argContextInfo) {
      setValue("contextInfo", argContextInfo);
   }
}
