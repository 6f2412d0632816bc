package se.pridatra.guidance.model;

/**
 * A position in degrees on the WGS84 sphere, with the speed in km/h it was taken at.
 */
public class GeoPosition implements java.io.Serializable {
  private static final double EARTH_RADIUS = 6371000.0;

  public float latitude;
  public float longitude;
  public float speed;

  public GeoPosition( final float latitude, final float longitude ) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * Great-circle distance in metres.
   */
  public float distanceTo( final GeoPosition other ) {
    double lat1 = Math.toRadians( latitude );
    double lat2 = Math.toRadians( other.latitude );
    double dLat = lat2 - lat1;
    double dLon = Math.toRadians( other.longitude - longitude );
    double a = Math.sin( dLat / 2 ) * Math.sin( dLat / 2 )
               + Math.cos( lat1 ) * Math.cos( lat2 ) * Math.sin( dLon / 2 ) * Math.sin( dLon / 2 );
    return (float)( 2 * EARTH_RADIUS * Math.asin( Math.min( 1.0, Math.sqrt( a ) ) ) );
  }

  /**
   * A position is valid inside the coordinate ranges and off the 0,0 point that stands for none.
   */
  public boolean isValid() {
    return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
           && ( latitude != 0 || longitude != 0 );
  }

  public String formatLatitude() {
    return format( latitude, 'N', 'S' );
  }

  public String formatLongitude() {
    return format( longitude, 'E', 'W' );
  }

  /**
   * Degrees and decimal minutes, e.g. N 59 19.800.
   */
  private static String format( final float value, final char plus, final char minus ) {
    int thousandths = Math.round( Math.abs( value ) * 60000 );
    int minutes = thousandths % 60000;
    String frac = Integer.toString( 1000 + minutes % 1000 ).substring( 1 );
    return ( value < 0 ? minus : plus ) + " " + thousandths / 60000 + " " + minutes / 1000 + "." + frac;
  }

  public String toString() {
    return latitude + "," + longitude;
  }
}
