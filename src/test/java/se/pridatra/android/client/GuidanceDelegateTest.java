/*
 * Drives GuidanceDelegate from a ShowMapActivity and checks what the user sees: toasts, waiting
 * and detour dialogs, the screens it starts, the itinerary and the sounds played. Every test
 * shares the AppContext singletons, so setUp puts a GPS fix at 59.3300, 18.0600 and opens the map,
 * and tearDown cancels any route task and resets guiding, handler, voice language and fix, so no
 * state carries into the next test. Route answers come asynchronously: awaitGone idles the main
 * looper until the dialog that waits on them closes, and started then reads the next screen the
 * map launched.
 */
package se.pridatra.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.android.client.widget.RouteProgressDialog;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.RouteState;
import se.pridatra.guidance.app.AudioDevice;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.util.Util;

/** GuidanceDelegate driven from the map screen, with the server stand-in answering the routes. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceDelegateTest {
	/**
	 * These fields read the same singletons the delegate works on, so a fix or setting changed
	 * here is what the delegate sees.
	 */
	private final AppContext ctx = AppContext.getInstance();
	private final RouteState guidance = ctx.guidance;
	private final GuidanceDelegate delegate = GuidanceDelegate.getInstance();
	/**
	 * A and B lie on the same latitude, 0.02° of longitude apart, about 1.1 km at 59.34°N; A is
	 * 0.01° of latitude, also about 1.1 km, north of the setUp fix.
	 */
	private final Destination a = stop("A", 59.3400f, 18.0600f);
	private final Destination b = stop("B", 59.3400f, 18.0800f);
	private ShowMapActivity map;

	@Before
	public void setUp() {
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setSetupComplete(true);
		at(59.3300f, 18.0600f, Location.SOURCE_GPS);
		map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
		// Drains every screen the map started while opening, so started() in a test returns only
		// what that test caused.
		while (shadowOf(map).getNextStartedActivity() != null) {
		}
	}

	@After
	public void tearDown() {
		// A task left running could deliver its answer into the next test, so it is cancelled and
		// cleared first.
		if (delegate.routeTask != null) {
			delegate.routeTask.cancel(true);
			delegate.routeTask = null;
		}
		guidance.setGuiding(false);
		delegate.setHandler(null);
		// speak() and at() change shared settings that outlive the test, so they go back to
		// English and to no fix.
		speak("en");
		at(0, 0, Location.SOURCE_NONE);
	}

	private static Destination stop(String name, float lat, float lon) {
		// Type 3, not the type 4 that DestinationStore lists as favourites.
		return new Destination((byte) 3, name, null, new GeoPosition(lat, lon));
	}

	private void speak(String code) {
		// Code and folder are set together and configure applies them; the sound paths asserted
		// below start with this folder.
		ctx.settings.soundCode = code;
		ctx.settings.soundFolder = code;
		ctx.voiceGuidance.configure(ctx.settings);
	}

	private void at(float lat, float lon, int source) {
		// The source decides how routing treats the fix: the tests use GPS for a usable fix,
		// NETWORK and LAST_KNOWN for fixes the route waits on or asks about, and NONE for no fix.
		ctx.gps.set(new Location(lat, lon, 0), source);
	}

	private static void idle() {
		// Runs the main-thread tasks already due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the dialog to go, as it does when the route's answer comes. */
	private static void awaitGone(Dialog dialog) throws InterruptedException {
		// At most 500 rounds of idle plus a 10 ms sleep, about five seconds; the sleep lets work
		// off the main thread post its answer before the next idle.
		for (int i = 0; i < 500 && dialog.isShowing(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertFalse(dialog.isShowing());
	}

	private static Intent started(Activity activity) {
		idle();
		// Idles first so a screen started by a just-posted message is counted; null means nothing
		// new started since the last read.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/** The detour dialog the route request shows, until its answer opens the next screen. */
	private Intent detourThenStarted(Destination to) throws InterruptedException {
		// The route request shows string 1103 filled with the destination's name, and this dialog
		// closes once the answer comes.
		Dialog detour = ShadowDialog.getLatestDialog();
		assertEquals(Util.formatResource(1103, to.getName()), message(detour));
		awaitGone(detour);
		return started(map);
	}

	/** Guidance along a route through stops, asked for as TravelPlanActivity does. */
	private Intent guide(Destination... stops) throws InterruptedException {
		// Guiding is switched on before the request so the answer is taken as guidance; the intent
		// returned is what the tests build GuidanceActivity from.
		guidance.setGuiding(true);
		delegate.showRerouteProgress(map, guidance.calculateRoute(null, new Vector(Arrays.asList(stops)), 0, false,
				null, false, false, false, 0, false));
		awaitGone(ShadowDialog.getLatestDialog());
		return started(map);
	}

	@Test
	public void aDestinationWithinFiftyMetresIsAlreadyReached() {
		// 0.0003° of latitude from the fix is about 33 m, so no route is asked for: only a toast
		// shows and no screen starts.
		delegate.routeWithConfirmation(map, stop("Here", 59.3303f, 18.0600f), false, 0);
		assertEquals(map.getString(R.string.INFO_YOU_ARE_ALREADY_THERE), ShadowToast.getTextOfLatestToast());
		assertNull(started(map));
	}

	@Test
	public void withoutAFixTheRouteWaitsAndContinueRequestsAtOnce() throws Exception {
		// A network fix is not routed from at once, so the request waits in a RouteProgressDialog;
		// true asks for walking, as isWalking confirms.
		at(59.3300f, 18.0600f, Location.SOURCE_NETWORK);
		delegate.routeWithConfirmation(map, a, true, 0);
		RouteProgressDialog waiting = (RouteProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing() && waiting.isWalking());
		// The waiting text is string 802, a blank line, then string 804 filled with string 6.
		assertEquals(Util.getString(802) + "\n\n" + Util.formatResource(804, Util.getString(6)), message(waiting));
		// The positive button cancels the waiting task and asks for the route at once from the
		// network fix, which then shows the detour dialog and the route overview.
		waiting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(delegate.routeTask.isCancelled());
		Intent overview = detourThenStarted(a);
		assertTrue(overview.getBooleanExtra("showRoute", false));
		assertTrue(guidance.getRoute().walking);
	}

	@Test
	public void theWaitingRouteGoesOnWhenAFixComes() throws Exception {
		// Walking is false here, so the answer opens the alternative-route overview instead of the
		// plain one.
		at(59.3300f, 18.0600f, Location.SOURCE_NETWORK);
		delegate.routeWithConfirmation(map, a, false, 0);
		Dialog waiting = ShadowDialog.getLatestDialog();
		// Only the change of source to GPS, at the same place, ends the wait.
		at(59.3300f, 18.0600f, Location.SOURCE_GPS);
		awaitGone(waiting);
		assertTrue(detourThenStarted(a).getBooleanExtra("showAlternativeRouteOverview", false));
	}

	@Test
	public void cancellingTheWaitStopsTheTask() throws Exception {
		at(59.3300f, 18.0600f, Location.SOURCE_NETWORK);
		delegate.routeWithConfirmation(map, a, false, 0);
		Dialog waiting = ShadowDialog.getLatestDialog();
		// Cancelling the dialog itself, rather than pressing a button, also cancels the task.
		waiting.cancel();
		idle();
		assertTrue(delegate.routeTask.isCancelled());
		// A GPS fix after cancelling must not revive the request: 600 ms later the latest dialog
		// is still the cancelled one and no screen has started.
		at(59.3300f, 18.0600f, Location.SOURCE_GPS);
		Thread.sleep(600);
		idle();
		assertEquals(waiting, ShadowDialog.getLatestDialog());
		assertNull(started(map));
	}

	@Test
	public void aLastKnownPositionIsOnlyUsedOnceTheUserAgrees() {
		at(59.3300f, 18.0600f, Location.SOURCE_LAST_KNOWN);
		delegate.routeWithConfirmation(map, a, false, 0);
		// A last-known fix is not routed from without asking the user first.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.INFO_NO_GPS_ROUTE_USING_LAST_POSITION), message(ask));
		// The negative button declines, so the route falls back to waiting; its text starts with
		// string 801 where a network fix gives string 802.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof RouteProgressDialog && waiting.isShowing());
		assertEquals(Util.getString(801) + "\n\n" + Util.formatResource(804, Util.getString(6)), message(waiting));
	}

	@Test
	public void aStopTooCloseToTheItineraryIsRefused() throws Exception {
		guide(a, b);
		// 0.0001° of latitude from B is about 11 m; the stop is refused with a dialog and the
		// itinerary stays A, B.
		delegate.askAddStop(map, stop("Near B", 59.3401f, 18.0800f));
		idle();
		assertEquals(map.getString(R.string.INFO_CHOSEN_LOCATION_IS_TOO_CLOSE_TO_ANOTHER_ITEM_IN_ITINERARY),
				message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(Arrays.asList(a, b), guidance.getItinerary().getStops());
	}

	@Test
	public void anIntermediateStopGoesOnTheCheapestHopAfterThePassedStops() throws Exception {
		Destination c = stop("C", 59.3500f, 18.0800f);
		Robolectric.buildActivity(GuidanceActivity.class, guide(a, b, c)).setup();
		// About 23 m west of A, so A is behind; X below lies roughly 320 m further west.
		at(59.3400f, 18.0596f, Location.SOURCE_GPS);
		// Behind the passed A: on no hop from here, it costs least on the way to B.
		Destination x = stop("X", 59.3400f, 18.0540f);
		delegate.askAddStop(map, x);
		// The negative button adds the stop as an intermediate one, giving A, X, B, C and a
		// TravelPlanActivity asked to reroute.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent plan = started(map);
		assertEquals(Arrays.asList(a, x, b, c), guidance.getItinerary().getStops());
		assertEquals(TravelPlanActivity.class.getName(), plan.getComponent().getClassName());
		assertTrue(plan.getBooleanExtra("Reroute", false));
	}

	@Test
	public void aFinalStopIsAppendedAndTheTravelPlanReroutesThroughIt() throws Exception {
		guide(a, b);
		Destination c = stop("C", 59.3500f, 18.0800f);
		delegate.askAddStop(map, c);
		// The neutral button appends C as the last stop instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent intent = started(map);
		assertEquals(Arrays.asList(a, b, c), guidance.getItinerary().getStops());

		// The travel plan built from the started intent reroutes at once: a ProgressDialog with
		// the rerouting text shows until the route comes, then GuidanceActivity starts on a
		// guidance route through all three stops.
		TravelPlanActivity plan = Robolectric.buildActivity(TravelPlanActivity.class, intent).setup().get();
		ProgressDialog rerouting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(plan.getString(R.string.INFO_REROUTING), message(rerouting));
		awaitGone(rerouting);
		assertEquals(GuidanceActivity.class.getName(), started(plan).getComponent().getClassName());
		Route route = guidance.getRoute();
		assertTrue(route.isGuidance());
		assertEquals(Arrays.asList(a, b, c), route.getStops());
	}

	@Test
	public void theGuidanceScreenShowsTimeDistanceWaypointAndDestination() throws Exception {
		// AudioDevice records the path of each sound played; it is cleared first so only this
		// test's sounds count.
		Vector played = ((AudioDevice) App.soundSender).played;
		played.clear();
		Intent intent = guide(a, b);
		GuidanceActivity screen = Robolectric.buildActivity(GuidanceActivity.class, intent).setup().get();
		Route route = guidance.getRoute();
		// route.distance is the straight-line sum fix to A to B, to within 1 m: about 1112 m plus
		// 1134 m.
		assertEquals(ctx.gps.getLocation().distanceTo(a.position) + a.position.distanceTo(b.position), route.distance, 1);
		GeoPosition half = new GeoPosition(59.3350f, 18.0600f);
		at(half.latitude, half.longitude, Location.SOURCE_GPS);
		idle();
		// Halfway to A, about 556 m to A plus 1134 m from A to B remain; the time shown scales the
		// route's duration by that share of its distance.
		float left = half.distanceTo(a.position) + a.position.distanceTo(b.position);
		assertEquals(Util.formatElapsed((int) (left * route.duration / route.distance)), text(screen, R.id.guidance_time));
		assertEquals(Util.formatDistance((int) left, false), text(screen, R.id.guidance_distance));

		// About 12 m from A reports the waypoint; about 11 m from B reports arrival and ends
		// navigation, with one beep for each.
		at(59.3401f, 18.0601f, Location.SOURCE_GPS);
		idle();
		assertEquals(screen.getString(R.string.GUIDANCE_WAYPOINT_REACHED, "A"), text(screen, R.id.guidance_stop));
		at(59.3400f, 18.0802f, Location.SOURCE_GPS);
		idle();
		assertEquals(screen.getString(R.string.GUIDANCE_DESTINATION_REACHED, "B"), text(screen, R.id.guidance_stop));
		assertFalse(guidance.isNavigating());
		String tone = "/general/general_naviBeep.ogg";
		assertEquals(Arrays.asList(tone, tone), played);
	}

	@Test
	public void afterArrivalASecondDestinationCanBeRouted() throws Exception {
		Robolectric.buildActivity(GuidanceActivity.class, guide(a)).setup();
		// Arriving at A, the only stop, ends the route, so the info screen for B offers its drive
		// button again.
		at(59.3400f, 18.0600f, Location.SOURCE_GPS);
		idle();
		Intent i = IntentUtil.createIntent(map, DestinationInfoActivity.class);
		DestinationInfoActivity.putDestination(i, b);
		assertNotNull(Robolectric.buildActivity(DestinationInfoActivity.class, i).setup().get().findViewById(R.id.driveButton));
	}

	@Test
	public void theNextStopIsAnnouncedOnceAsItComesWithinEachDistance() throws Exception {
		speak("hr");
		Robolectric.buildActivity(GuidanceActivity.class, guide(a)).setup();
		Vector played = ((AudioDevice) App.soundSender).played;
		played.clear();
		// About 556 m before A the announcement for 600 plays; the next fix, 11 m on at about 545
		// m, adds nothing.
		at(59.3350f, 18.0600f, Location.SOURCE_GPS);
		at(59.3351f, 18.0600f, Location.SOURCE_GPS);
		assertEquals(Arrays.asList("/hr/hr_600.ogg", "/hr/hr_meters.ogg", "/hr/hr_toDestination.ogg"), played);
		played.clear();
		// About 445 m from A, the next distance, 400, is announced once.
		at(59.3360f, 18.0600f, Location.SOURCE_GPS);
		assertEquals(Arrays.asList("/hr/hr_400.ogg", "/hr/hr_meters.ogg", "/hr/hr_toDestination.ogg"), played);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aRouteErrorReachesTheScreenAsItsText() throws Exception {
		// A destination at 0, 0 gets error 20 back; its message, filled with the name, shows
		// instead of a new screen.
		delegate.routeWithConfirmation(map, stop("Nowhere", 0, 0), false, 0);
		awaitGone(ShadowDialog.getLatestDialog());
		assertEquals(Util.getErrorMessage((byte) 20, "Nowhere"), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(started(map));
	}

	@Test
	public void aMissingRouteOpensNoScreen() {
		// No screen starts and nothing throws on a null route.
		delegate.onRouteCalculated(null, false);
		assertNull(started(map));
	}
}
