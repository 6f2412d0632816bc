package se.pridatra.guidance;

import se.pridatra.guidance.model.Location;

/**
 * The itinerary, the current route and whether guidance is on.
 */
public class RouteState {
  public boolean isReady() {
    return true;
  }

  public boolean isValid( final Location location ) {
    return location != null && location.isValid();
  }
}
