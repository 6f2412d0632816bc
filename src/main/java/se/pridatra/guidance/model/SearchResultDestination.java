package se.pridatra.guidance.model;

/**
 * A destination found by a search. While searchable, its position is still to be looked up from
 * its address.
 */
public class SearchResultDestination extends Destination {
  public boolean searchable;

  public SearchResultDestination( final byte type, final String name, final Address address, final GeoPosition position ) {
    super( type, name, address, position );
  }
}
