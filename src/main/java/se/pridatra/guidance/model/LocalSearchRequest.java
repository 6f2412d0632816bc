package se.pridatra.guidance.model;

/**
 * A search for places of a kind around a destination, e.g. "restaurant" near it.
 */
public class LocalSearchRequest implements java.io.Serializable {
  public final String query;
  /** The destination searched around. */
  public final Destination destination;

  public LocalSearchRequest( final String query, final Destination destination ) {
    this.query = query;
    this.destination = destination;
  }
}
