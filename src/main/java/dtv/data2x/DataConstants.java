package dtv.data2x;

/**
 * These constants are used in various ways throughout data
 *
 * 
 */
public class DataConstants {
  /**
   * Marks a number with no value, using the smallest int.
   */
  public static final int UNDEFINED_NUMBER = Integer.MIN_VALUE;

  /**
   * Private constructor to create a non-instantiable class that provides
   * constants
   */
  private DataConstants() {
  }
}
