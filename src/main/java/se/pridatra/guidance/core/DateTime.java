package se.pridatra.guidance.core;

import java.util.Calendar;

/**
 * A point in time read in the default time zone. The month is zero-based and the weekday runs
 * from 1 (Sunday) to 7 (Saturday), as in Calendar.
 */
public final class DateTime implements java.io.Serializable {
  private final long millis;
  private transient Calendar cal;

  public DateTime( final long millis ) {
    this.millis = millis;
  }

  private int field( final int f ) {
    if( cal == null ) {
      cal = Calendar.getInstance();
      cal.setTimeInMillis( millis );
    }
    return cal.get( f );
  }

  public long getMillis() {
    return millis;
  }

  public int getYear() {
    return field( Calendar.YEAR );
  }

  public int getMonth() {
    return field( Calendar.MONTH );
  }

  public int getDay() {
    return field( Calendar.DAY_OF_MONTH );
  }

  public int getWeekday() {
    return field( Calendar.DAY_OF_WEEK );
  }

  public int getHour24() {
    return field( Calendar.HOUR_OF_DAY );
  }

  public int getHour12() {
    return field( Calendar.HOUR );
  }

  public boolean isPm() {
    return field( Calendar.AM_PM ) == Calendar.PM;
  }

  public int getMinute() {
    return field( Calendar.MINUTE );
  }
}
