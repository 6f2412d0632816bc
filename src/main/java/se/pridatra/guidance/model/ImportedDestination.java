package se.pridatra.guidance.model;

import se.pridatra.guidance.core.DateTime;

/**
 * A destination brought in from a partner: it may carry a coupon, a thumbnail and the date it was
 * made.
 */
public class ImportedDestination extends Destination {
  public Coupon coupon = new Coupon();
  public byte[] thumbnailData;
  public DestinationImage thumbnail;
  public boolean shareable;
  public DateTime date;

  public ImportedDestination( final byte type, final String name, final Address address, final GeoPosition position ) {
    super( type, name, address, position );
  }

  public boolean isShareable() {
    return shareable;
  }

  public DateTime getDate() {
    return date;
  }

  /**
   * The offer that comes with an imported destination, named after the place it is for.
   */
  public static class Coupon implements java.io.Serializable {
    public String name;

    public void setName( final String name ) {
      this.name = name;
    }
  }
}
