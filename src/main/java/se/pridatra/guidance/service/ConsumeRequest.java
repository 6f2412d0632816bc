package se.pridatra.guidance.service;

import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.core.comm.CommData;
import se.pridatra.core.comm.CommListener;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.Report;
import se.pridatra.guidance.model.YwpResponse;
import se.pridatra.guidance.model.route.Route;

/**
 * One request to the server: a search, an address lookup, a destination's details, share text or
 * a route. It is sent at once; the answer comes to the listener on the main thread as
 * onEvent(request, EVENT_..., payload), or as onTaskFailed(request, opcode, error code, detail).
 * A cancelled request delivers nothing more.
 */
public class ConsumeRequest implements CommListener {
  public static final int OP_SEARCH = 40;
  public static final int OP_ADDRESS = 41;
  public static final int OP_INTERSECTION = 42;
  public static final int OP_POSITION = 43;
  public static final int OP_YWP = 44;
  public static final int OP_DESTINATION_INFO = 45;
  public static final int OP_SHARE = 46;
  public static final int OP_ROUTE = 47;
  public static final int OP_REPORTS = 48;
  public static final int OP_PROMPT = 73;

  /** forAddress: Object[]{ DestinationList of the matches, the Destination asked for or null }. */
  public static final int EVENT_ADDRESS = 1;
  /** forSearch: one page of matches, a DestinationList. */
  public static final int EVENT_SEARCH_PAGE = 2;
  /** AsyncSearchManager: the manager, with the results it shows so far. */
  public static final int EVENT_SEARCH = 3;
  /** forIntersection: a DestinationList. */
  public static final int EVENT_INTERSECTION = 4;
  /** forPosition: the GeoPosition. */
  public static final int EVENT_POSITION = 5;
  /** forYwp: a YwpResponse. */
  public static final int EVENT_YWP = 6;
  /** create: Object[]{ Destination, Integer INFO_ kind, ... } per part, then null at the end. */
  public static final int EVENT_INFO = 23;
  /** createShare: Object[]{ name, address, latitude, longitude, message, share text }. */
  public static final int EVENT_SHARE = 24;
  /**
   * forRoute: the Route, with its distance, duration, trafficDelay, via and, when asked with
   * traffic, its traffic messages (route data) filled in.
   */
  public static final int EVENT_ROUTE = 30;
  /** send: how many of the reports the server accepted, an Integer. */
  public static final int EVENT_REPORTS = 31;
  /** showPrompt: the prompt's text; the request's tag is its kind, an Integer. */
  public static final int EVENT_PROMPT = 73;

  /** The destination's address was looked up and set: no more slots. */
  public static final int INFO_ADDRESS = 1;
  /** The listed place: [2] name, [3] address, [4] category, [5] Integer review count. */
  public static final int INFO_SEARCH = 5;
  /** The weather image: [2] its PNG bytes. */
  public static final int INFO_WEATHER = 7;
  /** The reviews: [2] a Review. */
  public static final int INFO_REVIEW = 11;

  /** When a screen last came to the front, in milliseconds. */
  public static long lastResumeTime;

  /** The last answer; for a route, the Route from the start. */
  public Object result;
  /** What the caller asked for, given back with the answer. */
  public Object tag;
  private final int event;
  private final DestinationListener listener;
  private final Destination destination;
  private CommData data;
  private boolean failed;

  private ConsumeRequest( final int event, final Destination destination, final DestinationListener listener ) {
    this.event = event;
    this.destination = destination;
    this.listener = listener;
  }

  private ConsumeRequest send( final int opcode, final Object[] args ) {
    data = new CommData( opcode, args, this );
    data.send();
    return this;
  }

  /**
   * The details a destination's info screen lacks: its address from its position, its reviews,
   * the listed place it was found as, a weather image of weatherWidth pixels. Each comes as
   * EVENT_INFO { destination, INFO_ kind, ... }; EVENT_INFO with null ends the answer.
   */
  public static ConsumeRequest create( final Destination destination, final int imageWidth,
                                       final Location myLocation, final int units,
                                       final boolean review, final boolean search,
                                       final boolean address, final boolean weather,
                                       final int weatherWidth, final int textSize,
                                       final int color, final int outlineColor,
                                       final Hashtable preferences,
                                       final DestinationListener listener )
  {
    return new ConsumeRequest( EVENT_INFO, destination, listener ).send( OP_DESTINATION_INFO,
        new Object[]{ destination.getName(), destination.position, Boolean.valueOf( review ),
                      Boolean.valueOf( search ), Boolean.valueOf( address ), Boolean.valueOf( weather ),
                      Integer.valueOf( weatherWidth ) } );
  }

  /**
   * The places at an address, nearest to position first; best asks for the best match only.
   * destination, the one whose address it is, comes back with the answer.
   */
  public static ConsumeRequest forAddress( final Address address, final GeoPosition position,
                                           final boolean best, final Destination destination,
                                           final DestinationListener listener )
  {
    return new ConsumeRequest( EVENT_ADDRESS, destination, listener ).send( OP_ADDRESS,
        new Object[]{ address, position, Boolean.valueOf( best ) } );
  }

  /**
   * Text that tells others where the destination is, from sender with a message.
   */
  public static ConsumeRequest createShare( final DestinationListener listener, final Destination destination,
                                            final String sender, final String message )
  {
    return new ConsumeRequest( EVENT_SHARE, destination, listener ).send( OP_SHARE,
        new Object[]{ destination, sender, message } );
  }

  /**
   * Where street crosses crossStreet (any street it crosses if null) in city of countryCode.
   */
  public static ConsumeRequest forIntersection( final String countryCode, final String city,
                                                final String street, final String crossStreet,
                                                final DestinationListener listener )
  {
    return new ConsumeRequest( EVENT_INTERSECTION, null, listener ).send( OP_INTERSECTION,
        new Object[]{ countryCode, city, street, crossStreet } );
  }

  /**
   * A position from its coordinates as typed, in degrees.
   */
  public static ConsumeRequest forPosition( final String latitude, final String longitude,
                                            final DestinationListener listener )
  {
    return new ConsumeRequest( EVENT_POSITION, null, listener ).send( OP_POSITION,
        new Object[]{ latitude, longitude } );
  }

  /**
   * The companies or persons (by the response's resultType) a YWP search asks for, from match
   * number start on.
   */
  public static ConsumeRequest forYwp( final YwpResponse response, final int start,
                                       final App.RequestOptions options,
                                       final DestinationListener listener )
  {
    return new ConsumeRequest( EVENT_YWP, null, listener ).send( OP_YWP,
        new Object[]{ response, Integer.valueOf( start ), Integer.valueOf( options.pageSize ) } );
  }

  /**
   * A page of a one-line search: count matches from number start on, around center; local asks
   * for places of a kind (by name or category) rather than any match.
   */
  public static ConsumeRequest forSearch( final String text, final GeoPosition center, final boolean local,
                                          final int start, final int count,
                                          final DestinationListener listener )
  {
    return new ConsumeRequest( EVENT_SEARCH_PAGE, null, listener ).send( OP_SEARCH,
        new Object[]{ text, center, Boolean.valueOf( local ), Integer.valueOf( start ),
                      Integer.valueOf( count ) } );
  }

  /**
   * The route from start through route's stops, walking for route type 7; its figures are
   * written into route, which is the request's result from the start.
   */
  public static ConsumeRequest forRoute( final GeoPosition start, final Route route, final boolean traffic,
                                         final DestinationListener listener )
  {
    Vector stops = route.getStops();
    GeoPosition[] positions = new GeoPosition[ stops.size() ];
    String[] names = new String[ stops.size() ];
    for( int i = 0; i < positions.length; i++ ) {
      Destination d = (Destination)stops.elementAt( i );
      positions[ i ] = d.position;
      names[ i ] = d.getName();
    }
    ConsumeRequest request = new ConsumeRequest( EVENT_ROUTE, null, listener );
    request.result = route;
    return request.send( OP_ROUTE, new Object[]{ start, positions, names, Boolean.valueOf( route.walking ),
                                                 Boolean.valueOf( traffic ) } );
  }

  /**
   * Sends the user's reports about the map.
   */
  public static ConsumeRequest send( final Report[] reports, final DestinationListener listener ) {
    return new ConsumeRequest( EVENT_REPORTS, null, listener ).send( OP_REPORTS, new Object[]{ reports } );
  }

  /**
   * Fetches the text of a purchase prompt: kind 0 suggests buying a licence, 1 presents the
   * product, 2 tells that a purchase failed. The text comes to listener as EVENT_PROMPT.
   */
  public static ConsumeRequest showPrompt( final DestinationListener listener, final int kind ) {
    ConsumeRequest request = new ConsumeRequest( EVENT_PROMPT, null, listener );
    request.tag = Integer.valueOf( kind );
    return request.send( OP_PROMPT, new Object[]{ request.tag } );
  }

  public void onDataDelivered( final CommData comm, final int opcode, final Object response ) {
    Object payload = response;
    switch( opcode ) {
      case OP_DESTINATION_INFO:
        Vector parts = (Vector)response;
        for( int i = 0; i < parts.size() && !comm.isCancelled(); i++ ) {
          Object[] part = (Object[])parts.elementAt( i );
          if( ( (Integer)part[ 0 ] ).intValue() == INFO_ADDRESS ) {
            destination.address = (Address)part[ 1 ];
            part = new Object[]{ part[ 0 ] };
          }
          Object[] a = new Object[ part.length + 1 ];
          a[ 0 ] = destination;
          System.arraycopy( part, 0, a, 1, part.length );
          listener.onEvent( this, event, a );
        }
        if( !comm.isCancelled() ) {
          listener.onEvent( this, event, null );
        }
        return;
      case OP_ADDRESS:
        payload = new Object[]{ response, destination };
        break;
      case OP_ROUTE:
        Object[] figures = (Object[])response;
        Route route = (Route)result;
        route.distance = ( (Integer)figures[ 0 ] ).intValue();
        route.duration = ( (Integer)figures[ 1 ] ).intValue();
        route.trafficDelay = ( (Integer)figures[ 2 ] ).intValue();
        route.via = (String)figures[ 3 ];
        route.setRouteData( (Vector)figures[ 4 ] );
        payload = route;
        break;
      default:
        break;
    }
    result = payload;
    listener.onEvent( this, event, payload );
  }

  public void onRequestFailed( final CommData comm, final int opcode, final byte errorCode, final Object response ) {
    failed = true;
    listener.onTaskFailed( this, opcode, errorCode, response );
  }

  /**
   * A request is valid until it is cancelled or refused.
   */
  public boolean isValid() {
    return !failed && !data.isCancelled();
  }

  /**
   * Nothing more is delivered.
   */
  public void cancel() {
    data.cancel();
  }
}
