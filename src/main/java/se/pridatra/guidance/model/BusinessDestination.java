package se.pridatra.guidance.model;

/**
 * A company found in the yellow pages (YWP) search.
 */
public class BusinessDestination extends Destination {
  public BusinessDestination( final byte type, final String name, final Address address, final GeoPosition position ) {
    super( type, name, address, position );
  }
}
