package se.pridatra.guidance.model.route;

import java.util.Vector;

import se.pridatra.guidance.model.Destination;
import se.pridatra.util.Util;

/**
 * A calculated route through its stops (Destinations; the last is the destination), of a route
 * type (7 is walking) and a kind: an overview to look at, an alternative overview to choose from,
 * or the route being guided along.
 */
public class Route implements java.io.Serializable {
  public static final int KIND_OVERVIEW = 0;
  public static final int KIND_ALTERNATIVE_OVERVIEW = 1;
  public static final int KIND_GUIDANCE = 2;
  public static final int ROUTE_TYPE_WALKING = 7;
  /** Most stops a route can have, the destination included. */
  public static final int MAX_STOPS = 10;

  private final Vector stops;
  private int kind;
  public final int routeType;
  public final boolean walking;
  /** Metres. */
  public int distance;
  /** Seconds. */
  public int duration;
  /** Seconds the traffic adds. */
  public int trafficDelay;
  /** The main roads the route takes. */
  public String via;
  /** The traffic messages along the route, null until the traffic answer has come. */
  private Vector routeData;

  public Route( final Vector stops, final int routeType, final int kind ) {
    this.stops = stops;
    this.routeType = routeType;
    this.kind = kind;
    walking = routeType == ROUTE_TYPE_WALKING;
  }

  public Vector getStops() {
    return stops;
  }

  public boolean isOverview() {
    return kind == KIND_OVERVIEW;
  }

  public boolean isAlternativeOverview() {
    return kind == KIND_ALTERNATIVE_OVERVIEW;
  }

  public boolean isGuidance() {
    return kind == KIND_GUIDANCE;
  }

  /**
   * A route is started once guidance runs along it: it was calculated while guiding, or an
   * alternative of it was chosen.
   */
  public boolean isStarted() {
    return kind == KIND_GUIDANCE;
  }

  /**
   * Chooses the alternative to guide along; the route holds one, number 0.
   */
  public void selectAlternative( final int index ) {
    kind = KIND_GUIDANCE;
  }

  public Vector getRouteData() {
    return routeData;
  }

  public void setRouteData( final Vector trafficMessages ) {
    routeData = trafficMessages;
  }

  public boolean isFull() {
    return stops.size() >= MAX_STOPS;
  }

  /**
   * Adds a stop on the way, before the destination.
   */
  public void addStop( final Destination stop ) {
    stops.insertElementAt( stop, Math.max( 0, stops.size() - 1 ) );
  }

  /**
   * The text shown while the route to the last stop, label, is calculated: its name and, once
   * known, its distance.
   */
  public static String formatDetourMessage( final int distance, final String label ) {
    // Before the answer has come the distance is not known yet (0).
    return distance > 0 ? Util.formatResourceTwo( 1102, label, Util.formatDistance( distance, false ) )
                        : Util.formatResource( 1103, label );
  }

  public static String getRouteTypeName( final int routeType ) {
    return Util.getString( routeType == ROUTE_TYPE_WALKING ? 1101 : 1100 );
  }
}
