package se.pridatra.guidance.model;

/**
 * A search for places of a kind around a centre, e.g. "restaurant" near a destination.
 */
public class LocalSearchRequest implements java.io.Serializable {
  public final String query;
  public final GeoPosition center;

  public LocalSearchRequest( final String query, final GeoPosition center ) {
    this.query = query;
    this.center = center;
  }
}
