/*
 * Drives ShowMapActivity through Robolectric from each way it can be opened: the launcher, geo,
 * navigation and plain view URIs, and objects handed in by key. Each test checks what the map
 * shows, which screen it starts next, or what it leaves in AppContext, ClientSession and
 * ConsumerHelper. Answers from the server arrive later, so tests wait through repeated settle
 * calls, mostly inside nextStarted, before asserting. That state lives in singletons and statics
 * that outlive one test, so setUp and tearDown both call reset. setUp then sets
 * suggestionDismissed so that the purchase prompt stays away unless a test clears it.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.Screens.set;
import static se.pridatra.android.client.activity.Screens.settle;
import static se.pridatra.android.client.activity.Screens.shownDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Vector;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.billing.googleplay.ConsumerHelper;
import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.opengl.MapController;
import se.pridatra.android.client.util.DestinationIdMap;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.RouteState;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.model.traffic.DetourInfo;
import se.pridatra.util.Util;

/** The map screen as the app starts it, with the server and billing stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public class ShowMapActivityTest {
	/**
	 * The same singleton the screens under test read, so settings, GPS and guidance changed here
	 * are what each launched activity sees.
	 */
	private final AppContext ctx = AppContext.getInstance();

	@Before
	public void setUp() throws Exception {
		// Done before any activity is built so that every launch in this class sees a finished
		// setup.
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setSetupComplete(true);
		// reset clears suggestionDismissed, so the assignment below only holds if it comes after
		// this call.
		reset();
		// Only the prompt test wants the purchase suggestion.
		ctx.settings.suggestionDismissed = true;
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, so a failed assertion cannot leave traffic, guidance, GPS or the
		// two statics set for the next test.
		reset();
	}

	/** The process-wide state these tests change, as a fresh process has it. */
	private void reset() throws Exception {
		// Besides the fields below, the ConsumerHelper and ShowMapActivity statics are written by
		// name through Screens.set; -1 and false are the values this class expects a fresh process
		// to have.
		ctx.settings.suggestionDismissed = false;
		ClientSession.getInstance().traffic = false;
		ctx.guidance.setGuiding(false);
		// A fix at 0,0 with SOURCE_NONE, the same no-position state ReportComponentTest writes
		// back.
		ctx.gps.set(new Location(0, 0, Location.SOURCE_NONE), Location.SOURCE_NONE);
		set(null, ConsumerHelper.class, "lastSetupTime", Long.valueOf(-1));
		set(null, ShowMapActivity.class, "promptShown", Boolean.FALSE);
	}

	/**
	 * setup() takes the activity through create, start and resume; several tests pass a null
	 * intent to get a plain start.
	 */
	private static ShowMapActivity launch(Intent intent) {
		return Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** The next screen started, once the server's answer has come. */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent next = null;
		// Polls at most 500 times with a settle between checks; if nothing has started by then it
		// returns null, and the caller fails on its first use of the intent.
		for (int i = 0; i < 500 && (next = shadowOf(activity).getNextStartedActivity()) == null; i++)
			settle();
		return next;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The tolerance is 1e-4 degrees, about 11 m of latitude.
	 */
	private static void assertAt(float lat, float lon, GeoPosition p) {
		assertEquals(lat, p.latitude, 1e-4);
		assertEquals(lon, p.longitude, 1e-4);
	}

	@Test
	public void launcherShowsTheMapWithItsButtonsAndTheAdArea() {
		Context app = RuntimeEnvironment.getApplication();
		// The package's launch intent must name ShowMapActivity, so this covers the manifest entry
		// as well as the screen.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ShowMapActivity.class.getName(), launcher.getComponent().getClassName());
		ShowMapActivity map = launch(launcher);
		for (int id : new int[] { R.id.zoom_in_button, R.id.zoom_out_button, R.id.map_layer_button,
				R.id.myposition_button, R.id.clientAdSpace })
			assertTrue(map.findViewById(id).isShown());
		// While the fresh session has no license, the ad area's first child must be an AdView.
		assertTrue(((ViewGroup) map.findViewById(R.id.clientAdSpace)).getChildAt(0) instanceof AdView);
		assertFalse(ClientSession.getInstance().hasLicense());
	}

	@Test
	public void zoomButtonsChangeTheLevelAndStopAtTheLimits() {
		ShowMapActivity map = launch(null);
		MapController mc = map.mapController;
		int level = mc.getZoomLevel();
		// Clicks until the button disables itself, checking that each click raises the level by
		// exactly one; the loop ending at maxZoomLevel shows the button turns off just at the
		// limit.
		while (map.zoomInButton.isEnabled()) {
			map.zoomInButton.performClick();
			assertEquals(++level, mc.getZoomLevel());
		}
		assertEquals(mc.maxZoomLevel, level);
		while (map.zoomOutButton.isEnabled()) {
			map.zoomOutButton.performClick();
			assertEquals(--level, mc.getZoomLevel());
		}
		assertEquals(mc.minZoomLevel, level);
		// Reaching the minimum must enable zoom in again.
		assertTrue(map.zoomInButton.isEnabled());
	}

	@Test
	public void geoIntentCentresOnItsDestinationAcrossRecreation() {
		ActivityController<ShowMapActivity> c = Robolectric.buildActivity(ShowMapActivity.class,
				view("geo:59.33,18.06")).setup();
		// The checks run twice, the second time after recreate(), so the destination taken from
		// the geo URI must survive the activity being destroyed and rebuilt.
		for (int i = 0; i < 2; i++) {
			MapController mc = c.get().mapController;
			assertAt(59.33f, 18.06f, mc.getCenter());
			assertAt(59.33f, 18.06f, mc.getDestination().position);
			// A geo URI carries no label, so the destination gets the generic destination string
			// as its name.
			assertEquals(c.get().getString(R.string.GENERAL_DESTINATION), mc.getDestination().getName());
			c.recreate();
		}
	}

	@Test
	public void viewIntentsWithoutAUsablePositionStillOpenTheMap() {
		// Neither a VIEW intent with no data nor one whose ll parameter is not numeric may finish
		// the activity.
		assertFalse(launch(new Intent(Intent.ACTION_VIEW)).isFinishing());
		assertFalse(launch(view("http://example.com/?ll=north,east")).isFinishing());
	}

	@Test
	public void navigationIntentPlansTheRouteAndItsOverviewStartsGuidance() throws Exception {
		// The route passes the server's roadworks at Slussen.
		ctx.gps.set(new Location(59.3106f, 18.0760f, 0), Location.SOURCE_GPS);
		// Only this test turns traffic on; reset turns it off again.
		ClientSession.getInstance().traffic = true;
		ShowMapActivity nav = launch(view("google.navigation:q=59.3313,18.0716"));
		// Shown, perhaps already closed by the answer.
		ProgressDialog detour = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(Util.formatResource(1103, "Received"), shadowOf(detour).getMessage().toString());

		// Planning ends by starting another ShowMapActivity; the planned route itself is then read
		// from RouteState through ctx.guidance.
		Intent next = nextStarted(nav);
		assertFalse(detour.isShowing());
		Route route = ctx.guidance.getRoute();
		// The last stop of the route is the coordinate from the q= parameter.
		assertAt(59.3313f, 18.0716f, ((Destination) route.getStops().lastElement()).position);

		ActivityController<ShowMapActivity> oc = Robolectric.buildActivity(ShowMapActivity.class, next).setup();
		ShowMapActivity overview = oc.get();
		assertTrue(overview.findViewById(R.id.alternativeRoutesView).isShown());
		assertFalse(overview.findViewById(R.id.loadingText).isShown());
		// The time and length line is the elapsed-time form of the duration followed by the full
		// distance in parentheses.
		assertEquals(Util.formatElapsed(route.duration) + " ("
				+ Util.formatDistanceFull(route.distance, false, false, false) + ")", text(overview, R.id.routeTimeLength));
		assertEquals(route.via, text(overview, R.id.routeVia));
		assertEquals(Util.formatResource(859, Util.formatElapsed(480)), text(overview, R.id.routeTrafficDelay));
		// After a pause the panel still follows the traffic updates.
		oc.pause().resume();
		// loadingText is forced visible first, so the check below can only pass if the broadcast
		// handler, still registered after pause and resume, hid it again.
		overview.findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
		overview.sendBroadcast(new Intent(ShowMapActivity.trafficUpdateAction));
		// Idling the main looper delivers the broadcast before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(overview.findViewById(R.id.loadingText).isShown());

		// The route button must both start GuidanceActivity and finish the overview.
		overview.findViewById(R.id.routeButton).performClick();
		Intent guidance = shadowOf(overview).getNextStartedActivity();
		assertEquals(GuidanceActivity.class.getName(), guidance.getComponent().getClassName());
		assertTrue(overview.isFinishing());
		GuidanceActivity screen = Robolectric.buildActivity(GuidanceActivity.class, guidance).setup().get();
		// Navigating and started are only checked once GuidanceActivity has been built from that
		// intent.
		assertTrue(ctx.guidance.isNavigating());
		assertTrue(route.isStarted());
		shadowOf(Looper.getMainLooper()).idle();
		// The roadworks text reaches the info line after the looper has run the queued work.
		assertEquals("Roadworks at Slussen: one lane closed", text(screen, R.id.guidance_info));
	}

	@Test
	public void walkingRouteOpensTheMapShowingIt() throws Exception {
		ctx.gps.set(new Location(59.30f, 18.00f, 0), Location.SOURCE_GPS);
		ShowMapActivity map = launch(null);
		Destination park = new Destination((byte) 3, "Park", null, new GeoPosition(59.31f, 18.02f));
		// Called on the running map; the answer shows up as a new map start carrying showRoute.
		GuidanceDelegate.getInstance().routeWithConfirmation(map, park, true, 0);
		Intent next = nextStarted(map);
		assertTrue(next.getBooleanExtra("showRoute", false));
		MapController mc = launch(next).mapController;
		// The relaunched map draws the very route object RouteState holds, flagged walking,
		// centred on the park.
		assertSame(ctx.guidance.getRoute(), mc.route);
		assertTrue(mc.route.walking);
		assertAt(59.31f, 18.02f, mc.getCenter());
	}

	@Test
	public void destinationTrafficMessageAndDetourHandedInByKeyShowOnTheMap() {
		Destination cafe = new Destination((byte) 3, "Cafe", null, new GeoPosition(59.32f, 18.07f));
		FavouriteEditTask jam = new FavouriteEditTask(1, "Queue", null, new GeoPosition(59.35f, 18.1f));
		DetourInfo detour = new DetourInfo(new GeoPosition(59.36f, 18.2f), 300, 2000);
		// Each of the three keys must make the map hold that exact object and centre on its own
		// position object.
		MapController mc = handedIn("Destination", cafe);
		assertSame(cafe, mc.getDestination());
		assertSame(cafe.position, mc.getCenter());
		mc = handedIn("trafficMessage", jam);
		assertSame(jam, mc.getTrafficMessage());
		assertSame(jam.position, mc.getCenter());
		mc = handedIn("detourInfo", detour);
		assertSame(detour, mc.getDetour());
		assertSame(detour.position, mc.getCenter());
	}

	/**
	 * Registers the object in DestinationIdMap and passes the returned id under the key, so the
	 * activity receives the same instance, which is why the caller can use assertSame.
	 */
	private static MapController handedIn(String key, Object shown) {
		return launch(new Intent().putExtra(key, DestinationIdMap.put(shown))).mapController;
	}

	@Test
	public void purchaseSuggestionShowsOnceUnlessDismissed() throws Exception {
		ActivityController<ShowMapActivity> c = Robolectric.buildActivity(ShowMapActivity.class).setup();
		// Thirty settle rounds give any prompt time to appear; with suggestionDismissed set by
		// setUp none may.
		for (int i = 0; i < 30; i++)
			settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With the flag cleared, a pause and resume must bring the prompt up.
		ctx.settings.suggestionDismissed = false;
		c.pause().resume();
		AlertDialog prompt = shownDialog();
		assertTrue(prompt.isShowing());
		assertTrue(shadowOf(prompt).getMessage().length() > 0);
		prompt.dismiss();
		// After the dismiss, another pause and resume must not show a new dialog: the latest alert
		// dialog must still be this one.
		c.pause().resume();
		for (int i = 0; i < 30; i++)
			settle();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void staleBillingSetupStartsPurchaseConsumption() throws Exception {
		// A purchase waiting at launch, with lastSetupTime reset to -1, makes the map start
		// consumption and show the credit toast.
		InAppBillingService.addPurchase("navigation_1_month");
		launch(null);
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++)
			settle();
		assertEquals("Purchased products have been added to your account.", ShadowToast.getTextOfLatestToast());
		assertTrue(InAppBillingService.getPurchases().isEmpty());
		// After one run the setup is no longer stale, so the second launch must leave the new
		// purchase in place.
		assertFalse(ConsumerHelper.isSetupStale());
		String token = InAppBillingService.addPurchase("navigation_1_month");
		launch(null);
		assertEquals(1, InAppBillingService.getPurchases().size());
		// The leftover purchase is consumed so that it does not carry into other tests.
		InAppBillingService.consumePurchase(token);
	}

	@Test
	public void backOnAnUnstartedRouteAsksAndOnlyYesDropsIt() throws Exception {
		ShowMapActivity map = launch(null);
		set(ctx.guidance, RouteState.class, "route", new Route(new Vector(), 7, Route.KIND_OVERVIEW));
		map.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION), shadowOf(ask).getMessage().toString());
		// BUTTON1 must keep both the screen and the route.
		ask.getButton(DialogInterface.BUTTON1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(map.isFinishing());
		assertNotNull(ctx.guidance.getRoute());
		map.onBackPressed();
		// BUTTON2 drops the route and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isFinishing());
		assertNull(ctx.guidance.getRoute());
	}

	@Test
	public void favouritesMenuOpensFavourites() {
		ShowMapActivity map = launch(null);
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(map).clickMenuItem(R.id.menu_favourites));
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(FavouritesActivity.class.getName(), next.getComponent().getClassName());
	}
}
