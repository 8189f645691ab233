package dtv.data2.access;

/**
 * A persistent data model.
 */
public interface IDataModel extends IPersistable {
}
