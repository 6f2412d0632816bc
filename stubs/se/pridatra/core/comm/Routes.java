package se.pridatra.core.comm;

import java.util.Vector;

import se.pridatra.guidance.model.GeoPosition;

/**
 * Stand-in for the server's route planner: the route runs in straight legs from the start through
 * the stops, at a fixed speed for driving and for walking. Asked with traffic, it answers from its
 * own small list of traffic incidents: a leg that passes within an incident's radius picks up its
 * delay and its message.
 */
final class Routes {
  static final int DRIVING_KMH = 60;
  static final int WALKING_KMH = 5;

  /** The traffic incidents: latitude, longitude, radius in metres, delay in seconds. */
  private static final float[][] INCIDENTS = {
    { 59.3195f, 18.0720f, 200, 480 },
    { 57.6930f, 11.9500f, 200, 300 }
  };
  private static final String[] INCIDENT_MESSAGES = {
    "Roadworks at Slussen: one lane closed",
    "Queue on Linnégatan after an accident"
  };

  private Routes() {
  }

  /**
   * { Integer metres, Integer seconds, Integer traffic delay in seconds, String via: the names of
   * the stops on the way, ", " between, Vector of the traffic messages along the route or null when
   * asked without traffic }. No valid start is error 21; no stops, or a stop without a valid
   * position, error 20 with the stop's name.
   */
  static Object[] route( final GeoPosition start, final GeoPosition[] stops, final String[] names,
                         final boolean walking, final boolean traffic ) throws Server.Failure {
    if( start == null || !start.isValid() ) {
      throw new Server.Failure( 21, null );
    }
    if( stops.length == 0 ) {
      throw new Server.Failure( 20, null );
    }
    float metres = 0;
    int delay = 0;
    Vector messages = traffic ? new Vector() : null;
    GeoPosition from = start;
    StringBuffer via = new StringBuffer();
    for( int i = 0; i < stops.length; i++ ) {
      if( stops[ i ] == null || !stops[ i ].isValid() ) {
        throw new Server.Failure( 20, names[ i ] );
      }
      metres += from.distanceTo( stops[ i ] );
      for( int j = 0; traffic && j < INCIDENTS.length; j++ ) {
        GeoPosition at = new GeoPosition( INCIDENTS[ j ][ 0 ], INCIDENTS[ j ][ 1 ] );
        if( distanceToLeg( at, from, stops[ i ] ) <= INCIDENTS[ j ][ 2 ] ) {
          delay += (int)INCIDENTS[ j ][ 3 ];
          messages.addElement( INCIDENT_MESSAGES[ j ] );
        }
      }
      from = stops[ i ];
      if( i < stops.length - 1 ) {
        via.append( via.length() > 0 ? ", " : "" ).append( names[ i ] );
      }
    }
    int seconds = Math.round( metres * 3.6f / ( walking ? WALKING_KMH : DRIVING_KMH ) );
    return new Object[]{ Integer.valueOf( Math.round( metres ) ), Integer.valueOf( seconds ), Integer.valueOf( delay ),
                         via.toString(), messages };
  }

  /**
   * Metres from p to the nearest point of the straight leg from a to b, on a plane that is flat
   * around a (the legs are short).
   */
  private static float distanceToLeg( final GeoPosition p, final GeoPosition a, final GeoPosition b ) {
    double k = Math.cos( Math.toRadians( a.latitude ) );
    double bx = ( b.longitude - a.longitude ) * k;
    double by = b.latitude - a.latitude;
    double px = ( p.longitude - a.longitude ) * k;
    double py = p.latitude - a.latitude;
    double length = bx * bx + by * by;
    double t = length == 0 ? 0 : Math.max( 0, Math.min( 1, ( px * bx + py * by ) / length ) );
    return p.distanceTo( new GeoPosition( (float)( a.latitude + t * by ), (float)( a.longitude + t * bx / k ) ) );
  }
}
