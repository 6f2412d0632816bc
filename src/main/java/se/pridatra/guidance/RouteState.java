package se.pridatra.guidance;

import java.util.Vector;

import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.RoadSign;
import se.pridatra.guidance.model.navigation.GuidanceCallback;
import se.pridatra.guidance.model.navigation.GuidanceInfo;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;

/**
 * The itinerary, the current route and whether guidance is on. Routes are asked for with
 * calculateRoute and reported to the registered GuidanceCallback; while guiding, each new position
 * moves the route along. When guidance ends the route and the itinerary are done with.
 */
public class RouteState {
  /** Metres from a stop that count as having reached it. */
  private static final float ARRIVAL_RADIUS = 30.0f;
  /** Metres from the next stop at which it is announced, once each, farthest first. */
  private static final int[] PROMPT_DISTANCES = { 1200, 500, 200 };
  /** The sign VoiceGuidance announces a stop with, in right-hand traffic. */
  private static final int SIGN_DESTINATION = 44;
  private static final int RIGHT_HAND_TRAFFIC = 2;

  public boolean soundDisabled;
  private GuidanceCallback callback;
  private Itinerary itinerary = new Itinerary( new Vector() );
  private Route route;
  private boolean guiding;
  private boolean offlineRoute;
  /** How many of PROMPT_DISTANCES the next stop has been announced at. */
  private int prompts;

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
    if( !guiding ) {
      route = null;
      itinerary = new Itinerary( new Vector() );
    } else if( route != null ) {
      tellTraffic();
    }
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
   * callback's onRouteCalculated(route, voice), and the traffic along it, when asked for, to
   * onTrafficUpdate and, while guiding, each traffic message to onInfo (as it does when guidance
   * starts along a route); a failure to onRouteError.
   * A driving route considers traffic whenever the session's traffic choice is on, a walking one
   * never, whatever the sixth argument (toll roads from some callers, traffic from others) says;
   * options, the other flags and detourIndex are not used.
   */
  public ConsumeRequest calculateRoute( final Destination start, final Vector stops, final int routeType,
                                        final boolean voice, final Object options, final boolean flag6,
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
    final boolean traffic = ClientSession.getInstance().isTrafficEnabled() && routeType != Route.ROUTE_TYPE_WALKING;
    GeoPosition from = start == null ? AppContext.getInstance().gps.getLocation() : start.position;
    return ConsumeRequest.forRoute( from, new Route( stops, routeType, kind ), traffic, new DestinationListener() {
      public void onEvent( final ConsumeRequest request, final int event, final Object result ) {
        if( event == ConsumeRequest.EVENT_ROUTE ) {
          Route answer = (Route)result;
          route = answer;
          offlineRoute = !traffic;
          itinerary = new Itinerary( answer.getStops() );
          prompts = 0;
          callback.onRouteCalculated( answer, voice );
          if( answer.getRouteData() != null ) {
            callback.onTrafficUpdate();
            tellTraffic();
          }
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
   * A new position: while guiding, reaching the next stop (within ARRIVAL_RADIUS) is signalled
   * (event 5) and reported as a waypoint, or as the destination, which ends guidance; otherwise
   * the next stop is announced as it comes within each of PROMPT_DISTANCES, and the remaining time
   * and distance through the stops left, at the route's own speed, go to onRouteInfo.
   */
  public void onPosition( final GeoPosition position ) {
    Vector stops = itinerary.getStops();
    if( !guiding || route == null || itinerary.getCurrentIndex() >= stops.size() ) {
      return;
    }
    Destination next = (Destination)stops.elementAt( itinerary.getCurrentIndex() );
    float toNext = position.distanceTo( next.position );
    if( toNext < ARRIVAL_RADIUS ) {
      callback.onEvent( 5 );
      if( itinerary.getCurrentIndex() == stops.size() - 1 ) {
        setGuiding( false );
        callback.onDestination( next );
        return;
      }
      itinerary.advance();
      prompts = 0;
      callback.onWaypoint( next );
    } else {
      announce( toNext );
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
   * While guiding, each traffic message along the route goes to onInfo.
   */
  private void tellTraffic() {
    Vector messages = route.getRouteData();
    for( int i = 0; guiding && messages != null && i < messages.size(); i++ ) {
      callback.onInfo( new GuidanceInfo( messages.elementAt( i ) ) );
    }
  }

  /**
   * Announces the next stop, toNext metres away, once as it comes within each of PROMPT_DISTANCES.
   */
  private void announce( final float toNext ) {
    int band = prompts;
    while( band < PROMPT_DISTANCES.length && toNext <= PROMPT_DISTANCES[ band ] ) {
      band++;
    }
    if( band > prompts ) {
      prompts = band;
      AppContext.getInstance().voiceGuidance.sendPrompt( new RoadSign( SIGN_DESTINATION, RIGHT_HAND_TRAFFIC ),
                                                         (int)toNext );
    }
  }
}
