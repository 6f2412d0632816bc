package se.pridatra.guidance.model.traffic;

import se.pridatra.guidance.model.GeoPosition;

/**
 * A detour around a traffic problem: where it is, and the time (seconds) and distance (metres) it
 * adds.
 */
public class DetourInfo implements java.io.Serializable {
  public final GeoPosition position;
  public final int seconds;
  public final int meters;

  public DetourInfo( final GeoPosition position, final int seconds, final int meters ) {
    this.position = position;
    this.seconds = seconds;
    this.meters = meters;
  }
}
