package dtv.data2.access.impl;

import dtv.data2.access.IDataModel;

/**
 * A model that gives access to its data access object.
 */
public interface IDataModelImpl extends IDataModel {

   DataAccessObject getDAO();
}
