package se.pridatra.guidance.core;

/**
 * The phone's clock, giving times as DateTime in the default time zone.
 */
public class Clock {
  public DateTime now() {
    return toDateTime( System.currentTimeMillis() );
  }

  public DateTime toDateTime( final long millis ) {
    return new DateTime( millis );
  }
}
