/*
 * Drives ConsumeRequest end to end, through AsyncSearchManager and through the create call,
 * collecting callbacks in a recording DestinationListener. Answers come on the main looper, so
 * Listener.await idles it in 10 ms steps until enough payloads arrive or a failure code is set.
 * The search test pauses the manager from inside its first callback and checks that later results
 * are cached instead of shown until resume. The create test checks the order and shape of the info
 * answers for one destination.
 */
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
import se.pridatra.guidance.model.AsyncSearchManager;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Review;
import se.pridatra.guidance.model.ReviewableDestination;

@RunWith(RobolectricTestRunner.class)
public class ConsumeRequestTest {
  /**
   * Search origin; results are compared by their distance from it.
   */
  private static final GeoPosition SERGELS_TORG = new GeoPosition( 59.3326f, 18.0649f );

  /** Keeps what it is told: events and payloads, or the failure's code. */
  private static class Listener implements DestinationListener {
    final Vector events = new Vector();
    final Vector payloads = new Vector();
    /**
     * Stays 0 until onTaskFailed runs; await stops early on any other value.
     */
    byte errorCode;

    public void onEvent( final ConsumeRequest request, final int event, final Object data ) {
      events.add( Integer.valueOf( event ) );
      payloads.add( data );
    }

    public void onTaskFailed( final ConsumeRequest request, final int responseCode, final byte code,
                              final Object details ) {
      errorCode = code;
    }

    Object await() throws InterruptedException {
      return await( 1 );
    }

    /** Waits (at most 5 s) for count answers or a failure; returns the last answer. */
    Object await( final int count ) throws InterruptedException {
      // At most 500 rounds, about 5 s, stopping early once count payloads or a failure code have
      // arrived.
      for( int i = 0; i < 500 && payloads.size() < count && errorCode == 0; i++ ) {
        shadowOf( Looper.getMainLooper() ).idle();
        Thread.sleep( 10 );
      }
      // Returns null when nothing arrived, so a timeout gives null instead of an exception.
      return payloads.isEmpty() ? null : payloads.lastElement();
    }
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
    // Incremental mode with RequestOptions(5) fits the five results shown before resume.
    manager[ 0 ].search( "Stockholm", SERGELS_TORG, new App.RequestOptions( 5 ) );
    // Three answers are awaited even though the first one pauses the manager.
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

    // resume moves the six cached entries, 11 minus the 5 shown, into the same list object, which
    // must stay sorted by distance.
    manager[ 0 ].resume();
    assertEquals( 11, shown.getCount() );
    assertFalse( manager[ 0 ].hasMoreCached() );
    for( int i = 1; i < shown.getCount(); i++ ) {
      assertTrue( shown.get( i - 1 ).distance <= shown.get( i ).distance );
    }
  }

  @Test
  public void createDeliversTheAddressReviewAndWeatherThenTheEnd() throws Exception {
    ReviewableDestination d = new ReviewableDestination( (byte)0, "Restaurang Tre Kronor", null,
                                                         new GeoPosition( 59.3246f, 18.0701f ) );
    d.reviewCount = 31;
    Listener listener = new Listener();
    // Four payloads are expected: the address, the review, an image and a final null delivered as
    // EVENT_INFO to mark the end.
    ConsumeRequest.create( d, 480, null, 0, true, false, true, true, 480, 16, 0, 0, null, listener );
    listener.await( 4 );
    assertEquals( 4, listener.payloads.size() );
    // Each info payload is an Object array holding the destination, the info kind and the value.
    Object[] address = (Object[])listener.payloads.get( 0 );
    assertSame( d, address[ 0 ] );
    assertEquals( Integer.valueOf( ConsumeRequest.INFO_ADDRESS ), address[ 1 ] );
    assertEquals( "Västerlånggatan 12, Stockholm", d.address.getShortLabel() );
    Review review = (Review)( (Object[])listener.payloads.get( 1 ) )[ 2 ];
    assertEquals( 4.5f, review.getRating(), 0f );
    // The review count of 31 set above comes back as the text (31).
    assertEquals( "(31)", review.getCountText() );
    byte[] image = (byte[])( (Object[])listener.payloads.get( 2 ) )[ 2 ];
    // The image bytes must decode to a bitmap 480 pixels wide.
    assertEquals( 480, BitmapFactory.decodeByteArray( image, 0, image.length ).getWidth() );
    assertEquals( Integer.valueOf( ConsumeRequest.EVENT_INFO ), listener.events.get( 3 ) );
    assertNull( listener.payloads.get( 3 ) );
  }
}
