package se.pridatra.guidance.model;

import java.util.Vector;

import se.pridatra.guidance.service.DestinationStore;
import se.pridatra.util.Sortable;
import se.pridatra.util.Util;

/**
 * A place the user can look at, route to or keep. Its type tells where it came from: 3 a position
 * picked on the map, 4 a favourite, 5 an old search result, 6 a destination received from outside,
 * 10 a position given without a name, 11 a search list entry that is not a place; others are search
 * results. A destination kept in DestinationStore has an id above 0.
 */
public class Destination implements java.io.Serializable, Sortable {
  /** The sections of the info screen, in order, for a destination that brings no order of its own. */
  private static final String[] DEFAULT_FIELD_ORDER = {
    "routeButtons", "review", "image", "address", "info", "contact", "weather", "footer"
  };

  public byte type;
  public int id;
  public String name;
  public Address address;
  public GeoPosition position;
  public String phone;
  public String url;
  public String info;
  public String description;
  public String notes;
  public DestinationField[] fields;
  public DestinationImage image;
  public boolean imageChecked;
  public int imageId;
  public int reviewCount;
  public String source;
  public String sourceUrl;
  /** Keys of the info screen's sections in order, or null for the default order. */
  public Vector fieldOrder;
  /** Metres from the search centre, -1 when not known. */
  public int distance = -1;
  /** Place in the list the destination was delivered in; the relevance order. */
  public int rank;

  public Destination( final byte type, final String name, final Address address, final GeoPosition position ) {
    this.type = type;
    this.name = name;
    this.address = address;
    this.position = position;
  }

  /**
   * A copy of src with another type.
   */
  public Destination( final Destination src, final byte type ) {
    this( type, src.name, src.address, src.position );
    id = src.id;
    phone = src.phone;
    url = src.url;
    info = src.info;
    description = src.description;
    notes = src.notes;
    fields = src.fields;
    image = src.image;
    imageChecked = src.imageChecked;
    imageId = src.imageId;
    reviewCount = src.reviewCount;
    source = src.source;
    sourceUrl = src.sourceUrl;
    fieldOrder = src.fieldOrder;
    distance = src.distance;
    rank = src.rank;
  }

  public String getName() {
    return name;
  }

  public Vector getFieldOrder() {
    if( fieldOrder != null ) {
      return fieldOrder;
    }
    Vector v = new Vector();
    for( int i = 0; i < DEFAULT_FIELD_ORDER.length; i++ ) {
      v.addElement( DEFAULT_FIELD_ORDER[ i ] );
    }
    return v;
  }

  /**
   * A feature is on when its section is in the field order.
   */
  public boolean hasFeature( final String key ) {
    return getFieldOrder().contains( key );
  }

  public Review getReview() {
    return null;
  }

  /**
   * A simple destination has only its info text, no contact details or fields, so the text needs
   * no header of its own.
   */
  public boolean isSimple() {
    return fields == null && phone == null && url == null;
  }

  public String getSource() {
    return source;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }

  /**
   * A stored destination keeps the position it has just been given.
   */
  public void onPositionUpdated() {
    if( id > 0 ) {
      DestinationStore.getInstance().update( this );
    }
  }

  public boolean canAddToFavourites() {
    return type != 4 && position != null && position.isValid();
  }

  public boolean canSetAsStart() {
    return position != null && position.isValid();
  }

  /**
   * Takes over what the favourites hold for this destination, e.g. after it was saved or edited
   * as a favourite.
   */
  public void refresh() {
    Destination stored = DestinationStore.getFavourites().findMatch( this );
    if( stored != null && stored != this ) {
      id = stored.id;
      type = stored.type;
      name = stored.name;
      address = stored.address;
      position = stored.position;
      notes = stored.notes;
    }
  }

  /**
   * Orders by distance (unknown last) for DestinationList.SORT_DISTANCE, by name ignoring case for
   * SORT_NAME, and by delivery order for SORT_RELEVANCE and any other criterion.
   */
  public int compare( final Object other, final int sortType ) {
    Destination d = (Destination)other;
    switch( sortType ) {
      case DestinationList.SORT_DISTANCE:
        return compareInts( distance < 0 ? Integer.MAX_VALUE : distance,
                            d.distance < 0 ? Integer.MAX_VALUE : d.distance );
      case DestinationList.SORT_NAME:
        return String.valueOf( name ).compareToIgnoreCase( String.valueOf( d.name ) );
      default:
        return compareInts( rank, d.rank );
    }
  }

  private static int compareInts( final int a, final int b ) {
    return a < b ? -1 : ( a > b ? 1 : 0 );
  }

  /**
   * Two destinations are the same place when they have the same name and position.
   */
  public boolean equals( final Object o ) {
    if( !( o instanceof Destination ) ) {
      return false;
    }
    Destination d = (Destination)o;
    if( !Util.objectsEqual( name, d.name ) ) {
      return false;
    }
    if( position == null || d.position == null ) {
      return position == d.position;
    }
    return position.latitude == d.position.latitude && position.longitude == d.position.longitude;
  }

  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}
