package dtv.xst.dao.sec;

import dtv.data2.access.IDataModel;

import java.util.Date;

/**
 * The user name and password of a service, valid from an effective date until an optional
 * expiration date.
 */
public interface IServiceCredential extends IDataModel {

   String getUserName();

   String getPassword();

   Date getExpirationDate();
}
