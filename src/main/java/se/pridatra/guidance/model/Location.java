package se.pridatra.guidance.model;

/**
 * A position together with where it came from: one of the SOURCE_ constants.
 */
public class Location extends GeoPosition {
  public static final int SOURCE_NONE = 0;
  public static final int SOURCE_GPS = 1;
  public static final int SOURCE_LAST_KNOWN = 2;
  public static final int SOURCE_NETWORK = 3;
  public static final int SOURCE_USER = 4;

  public int source;

  public Location( final float latitude, final float longitude, final int source ) {
    super( latitude, longitude );
    this.source = source;
  }

  /**
   * A fix from the GPS or a start the user set by hand is good enough to route from.
   */
  public boolean isFixed() {
    return source == SOURCE_GPS || source == SOURCE_USER;
  }

  /**
   * A network position is only known to within some hundred metres.
   */
  public boolean isApproximate() {
    return source == SOURCE_NETWORK;
  }
}
