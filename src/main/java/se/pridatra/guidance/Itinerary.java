package se.pridatra.guidance;

import java.util.Vector;

/**
 * The stops (Destinations) guidance runs through, the last being the destination, and the index of
 * the stop being driven to now; the stops before it are passed.
 */
public final class Itinerary {
  private final Vector stops;
  private int currentIndex;

  Itinerary( final Vector stops ) {
    this.stops = stops;
  }

  public Vector getStops() {
    return stops;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  void advance() {
    currentIndex++;
  }
}
