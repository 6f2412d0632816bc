package se.pridatra.guidance;

import se.pridatra.guidance.model.Location;

/**
 * The current position: the last one handed in, or none (an invalid position of source 0).
 */
public class PositionProvider {
  private Location location = new Location( 0, 0, Location.SOURCE_NONE );

  public Location getLocation() {
    return location;
  }

  public void set( final Location location, final int source ) {
    location.source = source;
    this.location = location;
  }

  public boolean hasLocation() {
    return location.isValid();
  }

  public boolean hasGpsFix() {
    return location.source == Location.SOURCE_GPS;
  }
}
