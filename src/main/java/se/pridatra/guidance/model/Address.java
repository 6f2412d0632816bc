package se.pridatra.guidance.model;

/**
 * A postal address: street and house number, postal code, city and country. Parts not known are
 * null.
 */
public class Address implements java.io.Serializable {
  public String street;
  public String houseNumber;
  public String postalCode;
  public String city;
  public String country;

  /**
   * The whole address on one line, e.g. "Storgatan 1, 111 22 Stockholm, Sweden"; null when no part
   * is known.
   */
  public String getLabel() {
    return join( join( getStreetLine(), join( postalCode, city, " " ), ", " ), country, ", " );
  }

  /**
   * Street and city only, e.g. "Storgatan 1, Stockholm".
   */
  public String getShortLabel() {
    return join( getStreetLine(), city, ", " );
  }

  public String getCity() {
    return city;
  }

  public String getCountry() {
    return country;
  }

  private String getStreetLine() {
    return join( street, houseNumber, " " );
  }

  private static String join( final String a, final String b, final String separator ) {
    if( a == null || a.length() == 0 ) {
      return b == null || b.length() == 0 ? null : b;
    }
    return b == null || b.length() == 0 ? a : a + separator + b;
  }
}
