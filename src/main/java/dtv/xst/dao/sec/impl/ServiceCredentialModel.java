/*
 * Holds one credential of a service as named properties, keyed by service id and effective date,
 * so one service can hold several credentials that differ by start date. The getters implement the
 * read-only interface, while the setters exist only on this class and are used to build new rows.
 */
package dtv.xst.dao.sec.impl;

import dtv.data2.access.impl.AbstractDataModel;
import dtv.xst.dao.sec.IServiceCredential;

import java.util.Date;

/**
 * Model of DTX type ServiceCredential, keyed by service id and effective date.
 */
public class ServiceCredentialModel extends AbstractDataModel implements IServiceCredential {

   public ServiceCredentialModel() {
      super("ServiceCredential", "serviceId", "effectiveDate");
   }

   public void setServiceId(String argServiceId) {
      setValue("serviceId", argServiceId);
   }

   public void setEffectiveDate(Date argEffectiveDate) {
      setValue("effectiveDate", argEffectiveDate);
   }

   @Override
   public Date getExpirationDate() {
      return (Date) getValue("expirationDate");
   }

   public void setExpirationDate(Date argExpirationDate) {
      // Null is allowed and stands for credentials that never expire; the SQL test stores one such
      // row and gets it back as valid.
      setValue("expirationDate", argExpirationDate);
   }

   @Override
   public String getUserName() {
      return (String) getValue("userName");
   }

   public void setUserName(String argUserName) {
      setValue("userName", argUserName);
   }

   @Override
   public String getPassword() {
      return (String) getValue("password");
   }

   public void setPassword(String argPassword) {
      setValue("password", argPassword);
   }
}
