package se.pridatra.guidance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Vector;

import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.AsyncSearchManager;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Review;
import se.pridatra.guidance.model.ReviewableDestination;
import se.pridatra.guidance.model.route.Route;

@RunWith(RobolectricTestRunner.class)
public class ConsumeRequestTest {
  private static final GeoPosition SERGELS_TORG = new GeoPosition( 59.3326f, 18.0649f );
  private static final GeoPosition GOTEBORG = new GeoPosition( 57.7000f, 11.9700f );

  /** Keeps what it is told: events and payloads, or the failure's opcode and code. */
  private static class Listener implements DestinationListener {
    final Vector events = new Vector();
    final Vector payloads = new Vector();
    int failedOpcode;
    byte errorCode;

    public void onEvent( final ConsumeRequest request, final int event, final Object data ) {
      events.add( Integer.valueOf( event ) );
      payloads.add( data );
    }

    public void onTaskFailed( final ConsumeRequest request, final int responseCode, final byte code,
                              final Object details ) {
      failedOpcode = responseCode;
      errorCode = code;
    }

    Object await() throws InterruptedException {
      return await( 1 );
    }

    /** Waits (at most 5 s) for count answers or a failure; returns the last answer. */
    Object await( final int count ) throws InterruptedException {
      for( int i = 0; i < 500 && payloads.size() < count && errorCode == 0; i++ ) {
        shadowOf( Looper.getMainLooper() ).idle();
        Thread.sleep( 10 );
      }
      return payloads.isEmpty() ? null : payloads.lastElement();
    }
  }

  private static Address street( final String street, final String city ) {
    Address a = new Address();
    a.street = street;
    a.city = city;
    return a;
  }

  @Test
  public void aOneLineSearchCachesWhilePausedAndShowsOnResume() throws Exception {
    final AsyncSearchManager[] manager = new AsyncSearchManager[ 1 ];
    Listener listener = new Listener() {
      public void onEvent( final ConsumeRequest request, final int event, final Object data ) {
        super.onEvent( request, event, data );
        manager[ 0 ].pause(); // after the first page, as the progress dialog's cancel does
      }
    };
    manager[ 0 ] = new AsyncSearchManager( listener, "Searching", false );
    manager[ 0 ].setIncremental( true );
    manager[ 0 ].search( "Stockholm", SERGELS_TORG, new App.RequestOptions( 5 ) );
    listener.await( 3 );
    assertTrue( manager[ 0 ].isComplete() );
    DestinationList shown = manager[ 0 ].getResults();
    assertTrue( manager[ 0 ].isPaused() );
    assertEquals( 5, shown.getCount() );
    assertTrue( manager[ 0 ].hasMoreCached() );
    assertFalse( manager[ 0 ].hasMorePages() );
    assertEquals( Integer.valueOf( ConsumeRequest.EVENT_SEARCH ), listener.events.lastElement() );
    assertSame( manager[ 0 ], listener.payloads.lastElement() );
    // All eleven Stockholm entries match by city only, so the nearest comes first.
    assertEquals( "Nordic Bank AB", shown.get( 0 ).getName() );

    manager[ 0 ].resume();
    assertEquals( 11, shown.getCount() );
    assertFalse( manager[ 0 ].hasMoreCached() );
    for( int i = 1; i < shown.getCount(); i++ ) {
      assertTrue( shown.get( i - 1 ).distance <= shown.get( i ).distance );
    }
  }

  @Test
  public void aNameMatchRanksFirstAndTurningIncrementalOnFetchesTheNextPage() throws Exception {
    Listener listener = new Listener();
    AsyncSearchManager manager = new AsyncSearchManager( listener, "Searching", false );
    manager.search( "café", SERGELS_TORG, new App.RequestOptions( 1 ) );
    listener.await();
    assertTrue( manager.isComplete() );
    assertTrue( manager.hasMorePages() );
    // In Göteborg, but "café" is in its name; the nearby Kaffebaren is a café by category only.
    assertEquals( "Café Haga", manager.getResults().get( 0 ).getName() );
    manager.setIncremental( true );
    listener.await( 2 );
    assertEquals( "Kaffebaren Sirap", manager.getResults().get( 1 ).getName() );
    assertFalse( manager.hasMorePages() );
  }

  @Test
  public void anAddressSearchListsTheMatchesNearestFirst() throws Exception {
    Listener listener = new Listener();
    ConsumeRequest.forAddress( street( "vasag", null ), GOTEBORG, false, null, listener );
    DestinationList list = (DestinationList)( (Object[])listener.await() )[ 0 ];
    assertEquals( 2, list.getCount() );
    assertEquals( "Vasagatan 10, Göteborg", list.get( 0 ).getName() );
    assertEquals( "Vasagatan 14, Stockholm", list.get( 1 ).getName() );

    Destination asked = new Destination( (byte)0, "Hotell", street( "Vasagatan", "Stockholm" ), null );
    listener = new Listener();
    ConsumeRequest.forAddress( asked.address, null, true, asked, listener );
    Object[] a = (Object[])listener.await();
    assertEquals( Integer.valueOf( ConsumeRequest.EVENT_ADDRESS ), listener.events.get( 0 ) );
    assertSame( asked, a[ 1 ] );
    assertEquals( 59.3310f, ( (DestinationList)a[ 0 ] ).get( 0 ).position.latitude, 0f );

    listener = new Listener();
    ConsumeRequest.forAddress( street( "Vasagatan", "Malmö" ), null, false, null, listener );
    listener.await();
    assertEquals( 30, listener.errorCode );
  }

  @Test
  public void aPositionIsCheckedAndABadOneRefused() throws Exception {
    Listener listener = new Listener();
    ConsumeRequest.forPosition( "59,3293", " 18.0686", listener );
    GeoPosition p = (GeoPosition)listener.await();
    assertEquals( 59.3293f, p.latitude, 0f );
    assertEquals( 18.0686f, p.longitude, 0f );

    listener = new Listener();
    ConsumeRequest request = ConsumeRequest.forPosition( "91", "18", listener );
    listener.await();
    assertEquals( ConsumeRequest.OP_POSITION, listener.failedOpcode );
    assertEquals( -15, listener.errorCode );
    assertFalse( request.isValid() );
  }

  private static Route route( final int routeType, final GeoPosition via, final GeoPosition to ) {
    Vector stops = new Vector();
    stops.add( new Destination( (byte)4, "Via", null, via ) );
    stops.add( new Destination( (byte)4, "To", null, to ) );
    return new Route( stops, routeType, Route.KIND_OVERVIEW );
  }

  @Test
  public void aRouteTakesItsDistanceAndTimeFromTheStops() throws Exception {
    GeoPosition start = new GeoPosition( 59.3300f, 18.0600f );
    GeoPosition via = new GeoPosition( 59.3400f, 18.0600f );
    float metres = start.distanceTo( via ) + via.distanceTo( SERGELS_TORG );
    for( int type = 0; type <= 7; type += 7 ) {
      Listener listener = new Listener();
      Route route = route( type, via, SERGELS_TORG );
      ConsumeRequest request = ConsumeRequest.forRoute( start, route, false, listener );
      assertSame( route, request.result );
      assertSame( route, listener.await() );
      assertEquals( Integer.valueOf( ConsumeRequest.EVENT_ROUTE ), listener.events.get( 0 ) );
      assertEquals( Math.round( metres ), route.distance );
      assertEquals( Math.round( metres * 3.6f / ( type == 7 ? 5 : 60 ) ), route.duration );
      assertEquals( 0, route.trafficDelay );
      assertEquals( "Via", route.via );
    }

    Listener listener = new Listener();
    ConsumeRequest.forRoute( start, route( 0, via, null ), false, listener );
    listener.await();
    assertEquals( ConsumeRequest.OP_ROUTE, listener.failedOpcode );
    assertEquals( 20, listener.errorCode );
  }

  @Test
  public void createDeliversTheAddressReviewAndWeatherThenTheEnd() throws Exception {
    ReviewableDestination d = new ReviewableDestination( (byte)0, "Restaurang Tre Kronor", null,
                                                         new GeoPosition( 59.3246f, 18.0701f ) );
    d.reviewCount = 31;
    Listener listener = new Listener();
    ConsumeRequest.create( d, 480, null, 0, true, false, true, true, 480, 16, 0, 0, null, listener );
    listener.await( 4 );
    assertEquals( 4, listener.payloads.size() );
    Object[] address = (Object[])listener.payloads.get( 0 );
    assertSame( d, address[ 0 ] );
    assertEquals( Integer.valueOf( ConsumeRequest.INFO_ADDRESS ), address[ 1 ] );
    assertEquals( "Västerlånggatan 12, Stockholm", d.address.getShortLabel() );
    Review review = (Review)( (Object[])listener.payloads.get( 1 ) )[ 2 ];
    assertEquals( 4.5f, review.getRating(), 0f );
    assertEquals( "(31)", review.getCountText() );
    byte[] image = (byte[])( (Object[])listener.payloads.get( 2 ) )[ 2 ];
    assertEquals( 480, BitmapFactory.decodeByteArray( image, 0, image.length ).getWidth() );
    assertEquals( Integer.valueOf( ConsumeRequest.EVENT_INFO ), listener.events.get( 3 ) );
    assertNull( listener.payloads.get( 3 ) );
  }

  @Test
  public void shareTextIsDeliveredUnlessCancelled() throws Exception {
    Destination d = new Destination( (byte)4, "Kontoret", street( "Sergels torg", "Stockholm" ), SERGELS_TORG );
    Listener cancelled = new Listener();
    ConsumeRequest.createShare( cancelled, d, "", "" ).cancel();
    Listener listener = new Listener();
    ConsumeRequest.createShare( listener, d, "", "Meet here" );
    Object[] share = (Object[])listener.await();
    assertEquals( "Kontoret\nSergels torg, Stockholm\nN 59 19.956, E 18 3.894\n\nMeet here", share[ 5 ] );
    Thread.sleep( 100 );
    shadowOf( Looper.getMainLooper() ).idle();
    assertTrue( cancelled.payloads.isEmpty() );
  }
}
