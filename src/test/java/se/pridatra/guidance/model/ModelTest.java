package se.pridatra.guidance.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.util.PhoneNumberList;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
  private static Destination place( String name, int distance, int id ) {
    Destination d = new Destination( (byte)4, name, null, new GeoPosition( 59f, 18f + distance / 1000f ) );
    d.distance = distance;
    d.id = id;
    return d;
  }

  private static String names( DestinationList list ) {
    StringBuffer sb = new StringBuffer();
    for( int i = 0; i < list.getCount(); i++ ) {
      sb.append( list.get( i ).getName() ).append( ' ' );
    }
    return sb.toString().trim();
  }

  @Test
  public void sortsByDistanceWithUnknownLastByNameIgnoringCaseAndBackToDeliveryOrder() {
    DestinationList list = new DestinationList( true );
    list.add( place( "bravo", 300, 0 ) );
    list.add( place( "Alpha", -1, 0 ) );
    list.add( place( "charlie", 100, 0 ) );
    list.sort( DestinationList.SORT_DISTANCE );
    assertEquals( "charlie bravo Alpha", names( list ) );
    list.sort( DestinationList.SORT_NAME );
    assertEquals( "Alpha bravo charlie", names( list ) );
    list.sort( DestinationList.SORT_RELEVANCE );
    assertEquals( "bravo Alpha charlie", names( list ) );
    assertEquals( DestinationList.SORT_RELEVANCE, list.sortOrder );
  }

  @Test
  public void favouritesAreLookedUpByIdAndMatchedByIdOrPlace() {
    Vector v = new Vector();
    v.add( place( "Home", 0, 3 ) );
    v.add( place( "Work", 5000, 8 ) );
    FavouriteList favourites = new FavouriteList( v );
    assertEquals( 1, favourites.lookupIndex( 8 ) );
    try {
      favourites.lookupIndex( 5 );
      fail( "a deleted favourite must not be found" );
    } catch( NoSuchElementException expected ) {
    }
    Destination edited = place( "Home renamed", 9000, 3 );
    assertSame( v.get( 0 ), favourites.findMatch( edited ) );
    Destination searchResult = new Destination( place( "Work", 5000, 0 ), (byte)2 );
    assertSame( v.get( 1 ), favourites.findMatch( searchResult ) );
    assertNull( favourites.findMatch( place( "Work", 4000, 0 ) ) );
  }

  @Test
  public void phoneNumbersAreHandedOutOneAtATime() {
    PhoneNumberList list = new PhoneNumberList( "08-123; 070-456;;", ';' );
    assertEquals( 2, list.count() );
    assertEquals( "08-123", list.getNumber() );
    assertEquals( "070-456", list.getNumber() );
    assertNull( list.getNumber() );
  }

  @Test
  public void detourMessageNamesTheLastStopAndTheDistance() {
    AppContext.getInstance();
    assertEquals( "Calculating the route to Home (2.5 km)", Route.formatDetourMessage( 2500, "Home" ) );
    assertEquals( "Calculating the route to Home", Route.formatDetourMessage( 0, "Home" ) );
  }
}
