package se.pridatra.guidance;

import java.util.Vector;

import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.navigation.GuidanceCallback;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;

/**
 * The itinerary, the current route and whether guidance is on. Routes are asked for with
 * calculateRoute and reported to the registered GuidanceCallback; while guiding, each new position
 * moves the route along.
 */
public class RouteState {
  /** Metres from a stop that count as having reached it. */
  private static final float ARRIVAL_RADIUS = 30.0f;
  /** Sound index of "youHaveReachedYourDestination" in VoiceGuidance.soundNames. */
  private static final byte SOUND_REACHED = 36;

  public boolean soundDisabled;
  private GuidanceCallback callback;
  private Itinerary itinerary = new Itinerary( new Vector() );
  private Route route;
  private boolean guiding;
  private boolean offlineRoute;

  public void setCallback( final GuidanceCallback callback ) {
    this.callback = callback;
  }

  /**
   * There is a route to navigate along.
   */
  public boolean isReady() {
    return route != null;
  }

  public boolean isValid( final Location location ) {
    return location != null && location.isValid();
  }

  public boolean isNavigating() {
    return guiding;
  }

  public void setGuiding( final boolean guiding ) {
    this.guiding = guiding;
  }

  public Itinerary getItinerary() {
    return itinerary;
  }

  public Route getRoute() {
    return route;
  }

  /** Metres of the current route. */
  public int getDistance() {
    return route.distance;
  }

  /** Seconds of the current route. */
  public int getDuration() {
    return route.duration;
  }

  public int getTrafficDelay() {
    return route.trafficDelay;
  }

  public int getRouteType() {
    return route.routeType;
  }

  /**
   * The current route was calculated without traffic, so no traffic information comes with it.
   */
  public boolean isOfflineRoute() {
    return offlineRoute;
  }

  /**
   * Asks for a route from start (null: the current position) through stops. While guiding the
   * new route (a reroute or detour) is guided along; otherwise a walking route is an overview and
   * a driving route an alternative overview. The answer becomes the current route and goes to the
   * callback's onRouteCalculated(route, voice); a failure to onRouteError. The callers pass null
   * for options, false for the three unnamed flags and 0 for detourIndex; none of them is used.
   */
  public ConsumeRequest calculateRoute( final Destination start, final Vector stops, final int routeType,
                                        final boolean voice, final Object options, final boolean traffic,
                                        final boolean flag7, final boolean flag8, final int detourIndex,
                                        final boolean flag10 )
  {
    int kind;
    if( guiding ) {
      kind = Route.KIND_GUIDANCE;
    } else if( routeType == Route.ROUTE_TYPE_WALKING ) {
      kind = Route.KIND_OVERVIEW;
    } else {
      kind = Route.KIND_ALTERNATIVE_OVERVIEW;
    }
    GeoPosition from = start == null ? AppContext.getInstance().gps.getLocation() : start.position;
    return ConsumeRequest.forRoute( from, new Route( stops, routeType, kind ), traffic, new DestinationListener() {
      public void onEvent( final ConsumeRequest request, final int event, final Object result ) {
        if( event == ConsumeRequest.EVENT_ROUTE ) {
          Route answer = (Route)result;
          if( traffic && answer.getRouteData() == null ) {
            // The traffic answer came with the route (its delay), with no messages on it.
            answer.setRouteData( new Vector() );
          }
          route = answer;
          offlineRoute = !traffic;
          itinerary = new Itinerary( answer.getStops() );
          callback.onRouteCalculated( answer, voice );
        }
      }

      public void onTaskFailed( final ConsumeRequest request, final int responseCode, final byte errorCode,
                                final Object detail )
      {
        callback.onRouteError( errorCode, detail );
      }
    } );
  }

  /**
   * A new position: while guiding, reaching the next stop (within ARRIVAL_RADIUS) reports it as a
   * waypoint, or as the destination, which ends guidance; otherwise the remaining time and distance
   * through the stops left, at the route's own speed, go to onRouteInfo.
   */
  public void onPosition( final GeoPosition position ) {
    Vector stops = itinerary.getStops();
    if( !guiding || route == null || itinerary.getCurrentIndex() >= stops.size() ) {
      return;
    }
    Destination next = (Destination)stops.elementAt( itinerary.getCurrentIndex() );
    if( position.distanceTo( next.position ) < ARRIVAL_RADIUS ) {
      speakReached();
      if( itinerary.getCurrentIndex() == stops.size() - 1 ) {
        guiding = false;
        callback.onDestination( next );
        return;
      }
      itinerary.advance();
      callback.onWaypoint( next );
    }
    GeoPosition from = position;
    float distance = 0;
    for( int i = itinerary.getCurrentIndex(); i < stops.size(); i++ ) {
      GeoPosition to = ( (Destination)stops.elementAt( i ) ).position;
      distance += from.distanceTo( to );
      from = to;
    }
    int time = (int)( distance * route.duration / route.distance );
    callback.onRouteInfo( time, (int)distance );
  }

  /**
   * VoiceGuidance has the words of a destination sign for one language only, so the sound it
   * stands for is sent directly: it is heard in every language.
   */
  private void speakReached() {
    if( !soundDisabled ) {
      VoiceGuidance.sendBytePair( SOUND_REACHED, (byte)0 );
    }
  }
}
