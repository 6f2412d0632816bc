package se.pridatra.core.comm;

import se.pridatra.guidance.model.GeoPosition;

/**
 * Stand-in for the server's route planner: the route runs in straight legs from the start through
 * the stops, at a fixed speed for driving and for walking; no traffic is known, so it adds no
 * delay.
 */
final class Routes {
  static final int DRIVING_KMH = 60;
  static final int WALKING_KMH = 5;

  private Routes() {
  }

  /**
   * { Integer metres, Integer seconds, Integer traffic delay in seconds, String via: the names of
   * the stops on the way, ", " between }. No valid start is error 21; no stops, or a stop without
   * a valid position, error 20 with the stop's name.
   */
  static Object[] route( final GeoPosition start, final GeoPosition[] stops, final String[] names,
                         final boolean walking ) throws Server.Failure {
    if( start == null || !start.isValid() ) {
      throw new Server.Failure( 21, null );
    }
    if( stops.length == 0 ) {
      throw new Server.Failure( 20, null );
    }
    float metres = 0;
    GeoPosition from = start;
    StringBuffer via = new StringBuffer();
    for( int i = 0; i < stops.length; i++ ) {
      if( stops[ i ] == null || !stops[ i ].isValid() ) {
        throw new Server.Failure( 20, names[ i ] );
      }
      metres += from.distanceTo( stops[ i ] );
      from = stops[ i ];
      if( i < stops.length - 1 ) {
        via.append( via.length() > 0 ? ", " : "" ).append( names[ i ] );
      }
    }
    int seconds = Math.round( metres * 3.6f / ( walking ? WALKING_KMH : DRIVING_KMH ) );
    return new Object[]{ Integer.valueOf( Math.round( metres ) ), Integer.valueOf( seconds ), Integer.valueOf( 0 ),
                         via.toString() };
  }
}
