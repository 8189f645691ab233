package dtv.data2;

/**
 * The organization, location and workstation this program persists for; handed in by the caller.
 */
public interface IPersistenceDefaults {

   long getOrganizationId();

   Integer getRetailLocationId();

   long getWorkstationId();
}
