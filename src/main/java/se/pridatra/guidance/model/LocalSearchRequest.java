package se.pridatra.guidance.model;

/**
 * A search for places of a kind around a centre, e.g. "restaurant" near a destination.
 */
public class LocalSearchRequest implements java.io.Serializable {
  public final String query;
  public final GeoPosition center;
  /** The destination searched around, or null. */
  public final Destination destination;

  public LocalSearchRequest( final String query, final GeoPosition center ) {
    this.query = query;
    this.center = center;
    destination = null;
  }

  /**
   * A search around a destination.
   */
  public LocalSearchRequest( final String query, final Destination destination ) {
    this.query = query;
    this.center = destination.position;
    this.destination = destination;
  }
}
