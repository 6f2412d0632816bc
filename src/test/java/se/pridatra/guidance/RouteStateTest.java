package se.pridatra.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Vector;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.guidance.app.AudioDevice;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.guidance.model.navigation.GuidanceCallback;
import se.pridatra.guidance.model.navigation.GuidanceInfo;
import se.pridatra.guidance.model.route.Route;

/** Route planning and guidance through AppContext.guidance, with positions set through gps. */
@RunWith(RobolectricTestRunner.class)
public class RouteStateTest {
  private final AppContext ctx = AppContext.getInstance();
  private final RouteState state = ctx.guidance;
  private final Recorder rec = new Recorder();
  private final Location home = new Location( 59.3300f, 18.0600f, 0 );
  private final Destination a = stop( "A", 59.3400f, 18.0600f );
  private final Destination b = stop( "B", 59.3400f, 18.0800f );

  @Before
  public void setUp() {
    state.setGuiding( false );
    state.setCallback( rec );
    ctx.gps.set( home, Location.SOURCE_GPS );
    ( (AudioDevice)App.soundSender ).played.clear();
  }

  private static Destination stop( String name, float lat, float lon ) {
    return new Destination( (byte)3, name, null, new GeoPosition( lat, lon ) );
  }

  private Object route( Vector stops, int routeType ) throws InterruptedException {
    state.calculateRoute( null, stops, routeType, false, null, false, false, false, 0, false );
    for( int i = 0; i < 500 && rec.events.isEmpty(); i++ ) {
      shadowOf( Looper.getMainLooper() ).idle();
      Thread.sleep( 10 );
    }
    return rec.events.remove( 0 );
  }

  @Test
  public void aDrivingRouteIsAnAlternativeOverviewAndAWalkingOneAnOverview() throws Exception {
    Route driving = (Route)route( new Vector( Arrays.asList( a ) ), 0 );
    assertTrue( driving.isAlternativeOverview() );
    assertEquals( home.distanceTo( a.position ), driving.distance, 1 );
    assertSame( driving, state.getRoute() );
    assertEquals( Arrays.asList( a ), state.getItinerary().getStops() );

    Route walking = (Route)route( new Vector( Arrays.asList( a, b ) ), 7 );
    assertTrue( walking.isOverview() );
    assertEquals( home.distanceTo( a.position ) + a.position.distanceTo( b.position ), walking.distance, 1 );
    assertFalse( state.isNavigating() );
  }

  @Test
  public void guidanceMovesAlongToTheWaypointAndTheDestination() throws Exception {
    state.setGuiding( true );
    Route r = (Route)route( new Vector( Arrays.asList( a, b ) ), 0 );
    assertTrue( r.isGuidance() );
    assertTrue( state.isNavigating() );

    // Half way to A: the rest of the route at the route's own speed.
    ctx.gps.set( new Location( 59.3350f, 18.0600f, 0 ), Location.SOURCE_GPS );
    int left = r.distance - (int)home.distanceTo( new GeoPosition( 59.3350f, 18.0600f ) );
    assertEquals( "info", rec.events.remove( 0 ) );
    assertEquals( left, rec.distance, 2 );
    assertEquals( left * r.duration / r.distance, rec.time, 2 );

    ctx.gps.set( new Location( 59.3401f, 18.0601f, 0 ), Location.SOURCE_GPS );
    assertEquals( Arrays.asList( "waypoint", a, "info" ), rec.events );
    assertEquals( 1, state.getItinerary().getCurrentIndex() );
    rec.events.clear();

    ctx.gps.set( new Location( 59.3400f, 18.0802f, 0 ), Location.SOURCE_GPS );
    assertEquals( Arrays.asList( "destination", b ), rec.events );
    assertFalse( state.isNavigating() );
    String reached = "/en/en_youHaveReachedYourDestination.ogg";
    assertEquals( Arrays.asList( reached, reached ), ( (AudioDevice)App.soundSender ).played );
  }

  @Test
  public void aRouteTheServerRefusesReachesOnRouteError() throws Exception {
    Object error = route( new Vector( Arrays.asList( stop( "Nowhere", 0, 0 ) ) ), 0 );
    assertEquals( Byte.valueOf( (byte)20 ), error );
    assertEquals( "Nowhere", rec.detail );
  }

  /** Records what the route state reports, in order. */
  static final class Recorder implements GuidanceCallback {
    final Vector events = new Vector();
    int time;
    int distance;
    Object detail;

    public void onRouteInfo( int time, int distance ) {
      this.time = time;
      this.distance = distance;
      events.add( "info" );
    }

    public void onDestination( Destination d ) {
      events.addAll( Arrays.asList( "destination", d ) );
    }

    public void onWaypoint( Destination d ) {
      events.addAll( Arrays.asList( "waypoint", d ) );
    }

    public void onRouteCalculated( Route route, boolean voice ) {
      events.add( route );
    }

    public void onRouteError( byte id, Object data ) {
      events.add( Byte.valueOf( id ) );
      detail = data;
    }

    public void onUpdate() {
    }

    public void onEvent( int id ) {
    }

    public void onFavouriteEdit( FavouriteEditTask task ) {
    }

    public boolean isRouteInactive() {
      return false;
    }

    public void onInfo( GuidanceInfo info ) {
    }

    public void onDataChanged() {
    }

    public int getDetourTime() {
      return 0;
    }

    public int getDetourDistance() {
      return 0;
    }

    public boolean isGuidanceInactive() {
      return false;
    }

    public void onTrafficUpdate() {
    }
  }
}
