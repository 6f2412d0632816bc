package se.pridatra.core.comm;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import android.graphics.Bitmap;

import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.BusinessDestination;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Review;
import se.pridatra.guidance.model.ReviewableDestination;
import se.pridatra.guidance.model.SearchResultDestination;
import se.pridatra.guidance.model.YwpResponse;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.util.Util;

/**
 * Stand-in for the server's place directory, its searches and its weather renderer: a small list
 * of places, companies and persons in Stockholm and Göteborg, searched from each request's words.
 * Server answers with it on a worker thread.
 */
final class Places {
  static final int PLACE = 0;
  static final int COMPANY = 1;
  static final int PERSON = 2;
  /** Destination types of the answers (companies and persons: YwpResponse.TYPE_*). */
  static final byte TYPE_PLACE = 0;
  static final byte TYPE_ADDRESS = 7;
  static final byte TYPE_INTERSECTION = 8;
  /** Most matches an address or intersection answer holds. */
  static final int MAX_MATCHES = 10;

  private static final class Place {
    final String name;
    final String street;
    final String number;
    final String zip;
    final String city;
    final GeoPosition position;
    final String phone;
    final String url;
    final String category;
    final float rating;
    final int reviews;
    final int kind;

    Place( final String name, final String street, final String number, final String zip, final String city,
           final float lat, final float lon, final String phone, final String url, final String category,
           final float rating, final int reviews, final int kind ) {
      this.name = name;
      this.street = street;
      this.number = number;
      this.zip = zip;
      this.city = city;
      position = new GeoPosition( lat, lon );
      this.phone = phone;
      this.url = url;
      this.category = category;
      this.rating = rating;
      this.reviews = reviews;
      this.kind = kind;
    }

    Address address() {
      Address a = new Address();
      a.street = street;
      a.houseNumber = number;
      a.postalCode = zip;
      a.city = city;
      a.country = "Sweden";
      return a;
    }
  }

  private static final Place[] PLACES = {
    new Place( "Kaffebaren Sirap", "Drottninggatan", "53", "111 21", "Stockholm", 59.3349f, 18.0622f,
               "08-411 20 30", "http://www.example.com/sirap", "Café", 4.0f, 12, PLACE ),
    new Place( "Restaurang Tre Kronor", "Västerlånggatan", "12", "111 29", "Stockholm", 59.3245f, 18.0700f,
               "08-20 11 44;08-20 11 45", "http://www.example.com/trekronor", "Restaurant", 4.5f, 31, PLACE ),
    new Place( "Pizzeria Stortorget", "Stortorget", "3", "111 29", "Stockholm", 59.3250f, 18.0707f,
               "08-10 22 33", null, "Pizza restaurant", 3.5f, 8, PLACE ),
    new Place( "Kungsträdgården", "Kungsträdgårdsgatan", "1", "111 47", "Stockholm", 59.3313f, 18.0716f,
               null, null, "Park", 4.5f, 40, PLACE ),
    new Place( "Restaurang Sjöboden", "Strandvägen", "7", "114 56", "Stockholm", 59.3322f, 18.0790f,
               "08-661 00 70", null, "Restaurant", 4.0f, 18, PLACE ),
    new Place( "Nordic Bank AB", "Sergels torg", "2", "111 57", "Stockholm", 59.3326f, 18.0649f,
               "08-700 10 00", "http://www.example.com/nordicbank", "Bank", 2.5f, 3, COMPANY ),
    new Place( "Söder Bilverkstad AB", "Götgatan", "78", "118 30", "Stockholm", 59.3106f, 18.0760f,
               "08-640 50 50;070-123 45 67", null, "Car repair", 4.0f, 5, COMPANY ),
    new Place( "Hotell Centralen", "Vasagatan", "14", "111 20", "Stockholm", 59.3310f, 18.0580f,
               "08-566 220 00", "http://www.example.com/centralen", "Hotel", 3.5f, 22, COMPANY ),
    new Place( "Apoteket Kronan", "Kungsgatan", "30", "111 35", "Stockholm", 59.3363f, 18.0640f,
               "0771-45 04 50", null, "Pharmacy", 3.0f, 4, COMPANY ),
    new Place( "Anna Lindqvist", "Hornsgatan", "45", "118 49", "Stockholm", 59.3180f, 18.0600f,
               "08-668 12 34", null, null, 0f, 0, PERSON ),
    new Place( "Erik Johansson", "Odengatan", "20", "113 51", "Stockholm", 59.3440f, 18.0560f,
               "070-555 12 12", null, null, 0f, 0, PERSON ),
    new Place( "Café Haga", "Haga Nygata", "9", "413 01", "Göteborg", 57.6990f, 11.9540f,
               "031-13 45 67", null, "Café", 4.5f, 27, PLACE ),
    new Place( "Restaurang Feskekôrka", "Fisktorget", "4", "411 20", "Göteborg", 57.7010f, 11.9580f,
               "031-711 20 20", "http://www.example.com/feskekorka", "Restaurant", 4.0f, 35, PLACE ),
    new Place( "Pizzeria Avenyn", "Kungsportsavenyen", "10", "411 36", "Göteborg", 57.7000f, 11.9740f,
               "031-18 18 18", null, "Pizza restaurant", 3.0f, 9, PLACE ),
    new Place( "Slottsskogen", "Linnégatan", "88", "413 08", "Göteborg", 57.6860f, 11.9420f,
               null, null, "Park", 4.5f, 16, PLACE ),
    new Place( "Västkust Bilverkstad AB", "Lindholmsallén", "20", "417 55", "Göteborg", 57.7070f, 11.9380f,
               "031-22 33 44", null, "Car repair", 3.5f, 6, COMPANY ),
    new Place( "Hotell Avenyn", "Kungsportsavenyen", "20", "411 36", "Göteborg", 57.6980f, 11.9770f,
               "031-750 10 00;031-750 10 01", "http://www.example.com/hotellavenyn", "Hotel", 4.0f, 14, COMPANY ),
    new Place( "Nordic Bank AB", "Östra Hamngatan", "20", "411 09", "Göteborg", 57.7070f, 11.9680f,
               "031-700 10 00", "http://www.example.com/nordicbank", "Bank", 3.0f, 2, COMPANY ),
    new Place( "Karin Berg", "Linnégatan", "30", "413 04", "Göteborg", 57.6950f, 11.9520f,
               "031-12 98 76", null, null, 0f, 0, PERSON ),
    new Place( "Lars Nilsson", "Vasagatan", "10", "411 24", "Göteborg", 57.6990f, 11.9700f,
               "073-987 65 43", null, null, 0f, 0, PERSON ),
  };

  /** Street crossings: street, cross street, city, latitude, longitude (all in Sweden, "SE"). */
  private static final Object[][] CROSSINGS = {
    { "Drottninggatan", "Kungsgatan", "Stockholm", new GeoPosition( 59.3362f, 18.0617f ) },
    { "Kungsgatan", "Vasagatan", "Stockholm", new GeoPosition( 59.3340f, 18.0570f ) },
    { "Götgatan", "Hornsgatan", "Stockholm", new GeoPosition( 59.3190f, 18.0720f ) },
    { "Kungsportsavenyen", "Vasagatan", "Göteborg", new GeoPosition( 57.6990f, 11.9750f ) },
    { "Linnégatan", "Haga Nygata", "Göteborg", new GeoPosition( 57.6985f, 11.9525f ) },
  };

  private Places() {
  }

  /**
   * Matches of every word of text in name, category or (unless local) city; local asks for places
   * of a kind, those with a category. Ranked by where the words matched (name before category
   * before city), equal ranks nearest center first, then by name. The page from start, with the
   * matches beyond it as excessCount and, when nothing matched, a message.
   */
  static DestinationList search( final String text, final GeoPosition center, final boolean local,
                                 final int start, final int count ) {
    String[] words = Util.splitTokens( text.toLowerCase(), " ," );
    Vector v = new Vector();
    for( int i = 0; i < PLACES.length; i++ ) {
      Place p = PLACES[ i ];
      int score = local && p.category == null ? -1 : score( p, words, !local );
      if( score >= 0 ) {
        Destination d;
        if( local ) {
          ReviewableDestination r = new ReviewableDestination( TYPE_PLACE, p.name, p.address(), p.position );
          r.category = p.category;
          d = r;
        } else {
          d = new SearchResultDestination( TYPE_PLACE, p.name, p.address(), p.position );
        }
        v.addElement( fill( d, p, center, score ) );
      }
    }
    DestinationList page = page( v, new DestinationList( true ), start, count );
    if( v.isEmpty() ) {
      page.message = "No matches for \"" + text + "\" near #destName.";
    }
    return page;
  }

  /**
   * Companies (by name or category) or persons (by name) matching every word of the response's
   * what, in a city containing its where, of the category its qualifier names.
   */
  static YwpResponse ywp( final YwpResponse asked, final int start, final int count ) {
    int kind = asked.resultType == YwpResponse.TYPE_PERSON ? PERSON : COMPANY;
    String[] words = Util.splitTokens( asked.what.toLowerCase(), " ," );
    Vector v = new Vector();
    for( int i = 0; i < PLACES.length; i++ ) {
      Place p = PLACES[ i ];
      if( p.kind != kind || ( asked.where != null && !contains( p.city, asked.where.toLowerCase() ) )
          || ( asked.qualifier != null && !asked.qualifier.equalsIgnoreCase( p.category ) ) ) {
        continue;
      }
      int score = score( p, words, false );
      if( score >= 0 ) {
        Destination d = kind == PERSON
                        ? new SearchResultDestination( YwpResponse.TYPE_PERSON, p.name, p.address(), p.position )
                        : new BusinessDestination( YwpResponse.TYPE_COMPANY, p.name, p.address(), p.position );
        v.addElement( fill( d, p, null, score ) );
      }
    }
    YwpResponse answer = new YwpResponse( asked.what, asked.where, asked.resultType );
    answer.qualifier = asked.qualifier;
    answer.parentList = asked.parentList;
    return (YwpResponse)page( v, answer, start, count );
  }

  /**
   * The addresses of listed places that match every part the asked address gives (street by its
   * start, the others whole, case ignored), nearest to position first, then by name; best keeps
   * the first only. None is error 30.
   */
  static DestinationList findAddress( final Address a, final GeoPosition position, final boolean best )
    throws Server.Failure
  {
    Vector v = new Vector();
    Vector labels = new Vector();
    for( int i = 0; i < PLACES.length; i++ ) {
      Place p = PLACES[ i ];
      Address found = p.address();
      if( ( a.street == null || p.street.toLowerCase().startsWith( a.street.toLowerCase() ) )
          && matches( a.houseNumber, p.number ) && matches( a.city, p.city )
          && matches( a.country, found.country )
          && ( a.postalCode == null || Util.stripSeparators( a.postalCode ).equals( Util.stripSeparators( p.zip ) ) )
          && !labels.contains( found.getLabel() ) ) {
        labels.addElement( found.getLabel() );
        v.addElement( fill( new SearchResultDestination( TYPE_ADDRESS, found.getShortLabel(), found, p.position ),
                            null, position, 0 ) );
      }
    }
    return byDistance( v, best ? 1 : MAX_MATCHES );
  }

  /**
   * The crossings of street with crossStreet (any, if null) in city (any, if null), in either
   * order, street names by their start; only Sweden ("SE") is listed. None is error 30.
   */
  static DestinationList findIntersection( final String countryCode, final String city, final String street,
                                           final String crossStreet ) throws Server.Failure {
    Vector v = new Vector();
    for( int i = 0; i < CROSSINGS.length && "SE".equalsIgnoreCase( countryCode ); i++ ) {
      String a = (String)CROSSINGS[ i ][ 0 ];
      String b = (String)CROSSINGS[ i ][ 1 ];
      if( ( city == null || city.equalsIgnoreCase( (String)CROSSINGS[ i ][ 2 ] ) )
          && ( ( startsWith( a, street ) && startsWith( b, crossStreet ) )
               || ( startsWith( b, street ) && startsWith( a, crossStreet ) ) ) ) {
        Address address = new Address();
        address.street = a + " / " + b;
        address.city = (String)CROSSINGS[ i ][ 2 ];
        address.country = "Sweden";
        v.addElement( new SearchResultDestination( TYPE_INTERSECTION, address.getShortLabel(), address,
                                                   (GeoPosition)CROSSINGS[ i ][ 3 ] ) );
      }
    }
    return byDistance( v, MAX_MATCHES );
  }

  /**
   * The position typed as latitude and longitude in degrees (',' or '.' as decimal mark); one
   * that is not a number or not on the earth is refused with error -15.
   */
  static GeoPosition position( final String latitude, final String longitude ) throws Server.Failure {
    GeoPosition p;
    try {
      p = new GeoPosition( Float.parseFloat( latitude.trim().replace( ',', '.' ) ),
                           Float.parseFloat( longitude.trim().replace( ',', '.' ) ) );
    } catch( NumberFormatException e ) {
      throw new Server.Failure( -15, latitude + ", " + longitude );
    }
    if( !p.isValid() ) {
      throw new Server.Failure( -15, latitude + ", " + longitude );
    }
    return p;
  }

  /**
   * The parts of a destination's details that were asked for, each { Integer kind, ... } as
   * ConsumeRequest.INFO_* describes: the address of the listed place nearest its position, the
   * listed place of its name (nearest its position) and that place's reviews, and the weather
   * image: a blank bitmap of the width asked, half as high, the renderer's stand-in.
   */
  static Vector info( final String name, final GeoPosition position, final boolean review, final boolean search,
                      final boolean address, final boolean weather, final int width ) {
    Vector parts = new Vector();
    boolean located = position != null && position.isValid();
    if( address && located ) {
      parts.addElement( new Object[]{ Integer.valueOf( ConsumeRequest.INFO_ADDRESS ), nearest( null, position ).address() } );
    }
    Place p = nearest( name, position );
    if( search && p != null ) {
      parts.addElement( new Object[]{ Integer.valueOf( ConsumeRequest.INFO_SEARCH ), p.name, p.address().getLabel(),
                                      p.category, Integer.valueOf( p.reviews ) } );
    }
    if( review && p != null && p.reviews > 0 ) {
      parts.addElement( new Object[]{ Integer.valueOf( ConsumeRequest.INFO_REVIEW ),
                                      new Review( 5, p.rating, p.reviews ) } );
    }
    if( weather && located ) {
      Bitmap image = Bitmap.createBitmap( width, width / 2, Bitmap.Config.ARGB_8888 );
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      image.compress( Bitmap.CompressFormat.PNG, 100, out );
      parts.addElement( new Object[]{ Integer.valueOf( ConsumeRequest.INFO_WEATHER ), out.toByteArray() } );
    }
    return parts;
  }

  /**
   * Share text for a destination, from sender with a message (either may be empty):
   * { name, address, latitude, longitude, message, text }.
   */
  static Object[] share( final Destination d, final String sender, final String message ) {
    String address = d.address != null ? d.address.getLabel() : null;
    boolean located = d.position != null && d.position.isValid();
    String lat = located ? d.position.formatLatitude() : null;
    String lon = located ? d.position.formatLongitude() : null;
    StringBuffer text = new StringBuffer();
    if( sender != null && sender.length() > 0 ) {
      text.append( sender ).append( ":\n" );
    }
    text.append( d.getName() );
    if( address != null ) {
      text.append( '\n' ).append( address );
    }
    if( located ) {
      text.append( '\n' ).append( lat ).append( ", " ).append( lon );
    }
    if( message != null && message.length() > 0 ) {
      text.append( "\n\n" ).append( message );
    }
    return new Object[]{ d.getName(), address, lat, lon, message, text.toString() };
  }

  /**
   * The listed place of this name (any, if null) nearest position (the first, if none); null if
   * no place has the name.
   */
  private static Place nearest( final String name, final GeoPosition position ) {
    Place best = null;
    for( int i = 0; i < PLACES.length; i++ ) {
      Place p = PLACES[ i ];
      if( ( name == null || name.equalsIgnoreCase( p.name ) )
          && ( best == null || ( position != null && position.isValid()
                                 && p.position.distanceTo( position ) < best.position.distanceTo( position ) ) ) ) {
        best = p;
      }
    }
    return best;
  }

  /**
   * The place's details on d, its distance from center and its relevance score as rank.
   */
  private static Destination fill( final Destination d, final Place p, final GeoPosition center, final int score ) {
    if( p != null ) {
      d.phone = p.phone;
      d.url = p.url;
      d.reviewCount = p.reviews;
    }
    if( center != null && center.isValid() ) {
      d.distance = Math.round( center.distanceTo( d.position ) );
    }
    d.rank = score;
    return d;
  }

  /**
   * Sorts v by rank (the score), equal ranks by distance, then by name, and puts count of them from
   * start into list, the rest as excessCount.
   */
  private static DestinationList page( final Vector v, final DestinationList list, final int start,
                                       final int count ) {
    Util.sortVector( v, DestinationList.SORT_NAME );
    Util.sortVector( v, DestinationList.SORT_DISTANCE );
    Util.sortVector( v, DestinationList.SORT_RELEVANCE );
    int end = Math.min( v.size(), start + count );
    for( int i = start; i < end; i++ ) {
      list.add( (Destination)v.elementAt( i ) );
    }
    list.excessCount = v.size() - end;
    return list;
  }

  /**
   * A list without relevance, sorted by distance and then name, of at most max; error 30 if v is
   * empty.
   */
  private static DestinationList byDistance( final Vector v, final int max ) throws Server.Failure {
    if( v.isEmpty() ) {
      throw new Server.Failure( 30, null );
    }
    Util.sortVector( v, DestinationList.SORT_NAME );
    Util.sortVector( v, DestinationList.SORT_DISTANCE );
    DestinationList list = new DestinationList( false );
    for( int i = 0; i < v.size() && i < max; i++ ) {
      list.add( (Destination)v.elementAt( i ) );
    }
    list.sortOrder = DestinationList.SORT_DISTANCE;
    list.excessCount = Math.max( 0, v.size() - max );
    return list;
  }

  /**
   * The sum over the words of where each matched: 0 in the name, 1 in the category, 2 in the city
   * (if city); -1 if a word matched nowhere.
   */
  private static int score( final Place p, final String[] words, final boolean city ) {
    int score = 0;
    for( int w = 0; w < words.length; w++ ) {
      if( contains( p.category, words[ w ] ) && !contains( p.name, words[ w ] ) ) {
        score += 1;
      } else if( city && contains( p.city, words[ w ] ) && !contains( p.name, words[ w ] ) ) {
        score += 2;
      } else if( !contains( p.name, words[ w ] ) ) {
        return -1;
      }
    }
    return score;
  }

  private static boolean contains( final String field, final String word ) {
    return field != null && field.toLowerCase().indexOf( word ) >= 0;
  }

  private static boolean matches( final String asked, final String value ) {
    return asked == null || asked.equalsIgnoreCase( value );
  }

  private static boolean startsWith( final String name, final String asked ) {
    return asked == null || name.toLowerCase().startsWith( asked.toLowerCase() );
  }
}
