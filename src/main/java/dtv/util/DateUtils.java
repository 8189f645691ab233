package dtv.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtils {

  private DateUtils() {}

  /**
   * Gets the current date and time.
   *
   * @return now
   */
  public static Date getNewDate() {
    return new Date();
  }

  /**
   * Gets the start of the day of a date.
   *
   * @param argDate the date
   * @return that day at 00:00:00.000 in the default time zone
   */
  public static Date clearTime(Date argDate) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(argDate);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }
}
