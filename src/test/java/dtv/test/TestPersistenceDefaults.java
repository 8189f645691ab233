package dtv.test;

import dtv.data2.IPersistenceDefaults;

/**
 * The organization, location and workstation the tests persist for, as a host program hands them in.
 */
public class TestPersistenceDefaults implements IPersistenceDefaults {

  public static final long ORGANIZATION_ID = 1;
  public static final int RETAIL_LOCATION_ID = 101;
  public static final long WORKSTATION_ID = 3;

  @Override
  public long getOrganizationId() {
    return ORGANIZATION_ID;
  }

  @Override
  public Integer getRetailLocationId() {
    return RETAIL_LOCATION_ID;
  }

  @Override
  public long getWorkstationId() {
    return WORKSTATION_ID;
  }
}
