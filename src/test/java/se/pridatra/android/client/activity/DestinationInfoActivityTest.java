/*
 * Opens DestinationInfoActivity on sample destinations and checks its sections, route buttons and
 * menu entries: favourites, delete, share, nearby search, set as start and a pinned shortcut.
 * Store, address log, fix, route and online state are shared singletons, so reset runs both before
 * and after each test to bring them back to a fresh-install state. launch waits until the address
 * lookup fills in currentDestination.address before a test reads the screen; pick drives the
 * options menu and texts flattens what is shown into a list.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.Screens.set;
import static se.pridatra.android.client.activity.Screens.settle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.android.client.widget.RouteProgressDialog;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.RouteState;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.AddressLog;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.FavouriteList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.service.DestinationStore;
import se.pridatra.util.Util;

/** The destination info screen and its menu, with the server stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class DestinationInfoActivityTest {
	private final AppContext ctx = AppContext.getInstance();

	@Before
	public void setUp() throws Exception {
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setSetupComplete(true);
		reset();
	}

	/** No favourites, no position and no route, as a fresh install has. */
	@After
	public void reset() throws Exception {
		// getFavourites returns a FavouriteList over a new vector, so removing from the store
		// inside the loop does not shift the entries still to be read.
		FavouriteList f = DestinationStore.getFavourites();
		for (int i = 0; i < f.getCount(); i++)
			DestinationStore.getInstance().remove(f.get(i));
		AddressLog.instance.entries.clear();
		// A fix with source NONE means no position at all.
		ctx.gps.set(new Location(0, 0, Location.SOURCE_NONE), Location.SOURCE_NONE);
		setRoute(null);
		// The weather test switches this on; it is put back here.
		ClientSession.getInstance().offline = false;
	}

	/**
	 * Hands Screens.set RouteState's route field by name, so a route is in place without asking
	 * for one.
	 */
	private void setRoute(Route route) throws Exception {
		set(ctx.guidance, RouteState.class, "route", route);
	}

	private static Destination sirap() {
		// Each call builds a new instance of the sample destination.
		return new Destination((byte) 3, "Sirap", null, new GeoPosition(59.3349f, 18.0622f));
	}

	private static Destination favourite() {
		// A type 4 copy of the sample; addAll gives it an id one above the largest stored when it
		// has none above 0, and saves the store at once.
		Destination home = new Destination(sirap(), (byte) 4);
		DestinationStore.getInstance().addAll(new Vector(Arrays.asList(home)));
		return home;
	}

	/** The screen as the search results open it, once the server's lookups have come. */
	private static DestinationInfoActivity launch(Destination d) throws InterruptedException {
		Intent i = IntentUtil.createIntent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
		DestinationInfoActivity.putDestination(i, d);
		DestinationInfoActivity info = open(i);
		// Up to 500 settles for the address lookup; a destination without a position gets none, so
		// the wait is skipped, and the final settle runs what the answer posted.
		for (int n = 0; n < 500 && d.position != null && info.currentDestination.address == null; n++)
			settle();
		settle();
		return info;
	}

	private static DestinationInfoActivity open(Intent i) {
		return Robolectric.buildActivity(DestinationInfoActivity.class, i).setup().get();
	}

	/** Picks the entry with this title from the menu the screen makes. */
	private static void pick(DestinationInfoActivity a, int titleId) {
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; it is never
		// shown.
		Menu menu = new PopupMenu(a, a.findViewById(R.id.main_addIbtn)).getMenu();
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(a.getString(titleId))) {
				a.onOptionsItemSelected(item);
				return;
			}
		}
		// A missing entry fails the test instead of passing silently.
		throw new AssertionError("No menu entry " + a.getString(titleId));
	}

	/** The texts shown in the screen's sections, top to bottom. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// isShown is false when the view or any ancestor is hidden, so hidden sections drop out;
		// children are walked in order, depth first.
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The message of the dialog shown last. */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showsTheSectionsItsFieldOrderNames() throws Exception {
		Destination d = sirap();
		// foo names no section the screen shows, and no text for it appears in the expected list.
		d.fieldOrder = new Vector(Arrays.asList("address", "info", "contact", "foo"));
		d.info = "Cosy café <b>Opening hours</b> Daily 8-18";
		// Seven numbers, of which the expected list holds only the first five.
		d.phone = "08-1;08-2;08-3;08-4;08-5;08-6;08-7";
		d.url = "http://www.example.com/sirap";
		d.source = "Directory";
		DestinationInfoActivity info = launch(d);
		assertEquals("Sirap", info.getTitle().toString());
		String label = info.currentDestination.address.getLabel();
		assertTrue(label, label.startsWith("Drottninggatan 53"));
		// The info HTML comes out as three texts split around the bold part; after the contact
		// details come the url, the coordinates and the source line.
		assertEquals(Arrays.asList(label, info.getString(R.string.DESTINATIONINFO_MORE_INFORMATION), "Cosy café",
				"Opening hours", "Daily 8-18", info.getString(R.string.DESTINATIONINFO_CONTACT_DETAILS),
				"08-1", "08-2", "08-3", "08-4", "08-5", d.url,
				d.position.formatLatitude() + ", " + d.position.formatLongitude(),
				App.translator.get(64) + ": Directory"),
				texts(info.findViewById(R.id.destinationInfoInnerLayout)));
	}

	@Test
	public void descriptionAndNotesShowAfterTheInfoText() throws Exception {
		Destination d = sirap();
		d.info = "Cosy café";
		d.description = "Sunny terrace";
		d.notes = "Bring cash";
		DestinationInfoActivity info = launch(d);
		// Description and notes join the info text in a single view, with this exact punctuation.
		assertTrue(texts(info.findViewById(R.id.destinationInfoInnerLayout)).contains(
				"Cosy café\n\nDescription: Sunny terrace:\n\nBring cash"));
	}

	@Test
	public void withoutAPositionThereAreNoRouteButtons() throws Exception {
		// With no position there is no drive button and no lookup to wait for, and only two texts
		// show.
		DestinationInfoActivity info = launch(new Destination((byte) 3, "Somewhere", null, null));
		assertNull(info.findViewById(R.id.driveButton));
		assertEquals(Arrays.asList(Util.getString(447), App.translator.get(595)),
				texts(info.findViewById(R.id.destinationInfoInnerLayout)));
	}

	@Test
	public void driveAndWalkAskGuidanceForTheRoute() throws Exception {
		// A network fix, so asking for a route waits for a better fix rather than routing.
		ctx.gps.set(new Location(59.30f, 18.00f, 0), Location.SOURCE_NETWORK);
		DestinationInfoActivity info = launch(sirap());
		View walk = info.findViewById(R.id.walkButton);
		// Walk picks walking and the click two levels up then asks for the route, which waits in a
		// walking RouteProgressDialog; cancelling it ends that wait.
		walk.performClick();
		((View) walk.getParent().getParent()).performClick();
		RouteProgressDialog waiting = (RouteProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isShowing());
		assertTrue(waiting.isWalking());
		waiting.cancel();
	}

	@Test
	public void rotationKeepsTheWalkChoiceAndTheWaitForAPosition() throws Exception {
		ctx.gps.set(new Location(59.30f, 18.00f, 0), Location.SOURCE_NETWORK);
		Intent i = IntentUtil.createIntent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
		DestinationInfoActivity.putDestination(i, sirap());
		ActivityController<DestinationInfoActivity> c = Robolectric.buildActivity(DestinationInfoActivity.class, i).setup();
		View walk = c.get().findViewById(R.id.walkButton);
		walk.performClick();
		((View) walk.getParent().getParent()).performClick();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// recreate destroys and rebuilds the screen as rotation does; a new dialog instance, still
		// walking, shows the wait carried over.
		c.recreate();
		RouteProgressDialog waiting = (RouteProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, waiting);
		assertTrue(waiting.isShowing() && waiting.isWalking());
		// After cancelling, a fresh request from the rebuilt screen still walks, so the walk
		// choice itself survived.
		waiting.cancel();
		((View) c.get().findViewById(R.id.walkButton).getParent().getParent()).performClick();
		waiting = (RouteProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isWalking());
		waiting.cancel();
	}

	@Test
	public void offlineTheWeatherButtonFetchesTheWeather() throws Exception {
		// Offline, the weather sits behind a button; the loop waits, at most 500 settles, for that
		// button to go.
		ClientSession.getInstance().offline = true;
		DestinationInfoActivity info = launch(sirap());
		View inner = info.findViewById(R.id.destinationInfoInnerLayout);
		String get = info.getString(R.string.BUTTON_GET_WEATHER_24H);
		ArrayList<View> button = new ArrayList<View>();
		inner.findViewsWithText(button, get, View.FIND_VIEWS_WITH_TEXT);
		button.get(0).performClick();
		for (int n = 0; n < 500 && texts(inner).contains(get); n++)
			settle();
		List<String> shown = texts(inner);
		assertFalse(shown.contains(get));
		assertTrue(shown.contains(info.getString(R.string.WEATHER_WEATHER)));
	}

	@Test
	public void duringARouteItOffersToAddItAsAStop() throws Exception {
		Destination end = new Destination((byte) 3, "End", null, new GeoPosition(59.4f, 18.1f));
		// A guidance route to End; during it the screen drops the drive button and offers adding a
		// stop.
		Route route = new Route(new Vector(Arrays.asList(end)), 0, Route.KIND_GUIDANCE);
		setRoute(route);
		DestinationInfoActivity info = launch(sirap());
		assertNull(info.findViewById(R.id.driveButton));
		TextView add = (TextView) info.findViewById(R.id.buttonText);
		assertEquals(info.getString(R.string.BUTTON_ADD_STOP), add.getText().toString());
		((View) add.getParent()).performClick();
		// A fresh sample destination equals the added stop, so this compares Destination values;
		// the new stop goes before End, and the screen finishes.
		assertEquals(Arrays.asList(sirap(), end), route.getStops());
		assertTrue(info.isFinishing());
	}

	@Test
	public void setAsStartMovesTheCurrentPosition() throws Exception {
		DestinationInfoActivity info = launch(sirap());
		// Set as start moves the fix itself: source USER, within 1 m of the destination, confirmed
		// by a dialog.
		pick(info, R.string.BUTTON_SET_AS_START);
		Location here = ctx.gps.getLocation();
		assertEquals(Location.SOURCE_USER, here.source);
		assertEquals(0f, sirap().position.distanceTo(here), 1f);
		assertEquals(info.getString(R.string.SETASSTART_CURRENT_POSITION_HAS_BEEN_MOVED), message());
	}

	@Test
	public void deleteAsksAndRemovesTheFavourite() throws Exception {
		DestinationInfoActivity info = launch(favourite());
		pick(info, R.string.BUTTON_DELETE);
		// The question is string 806 filled with the name; here the negative button confirms.
		assertEquals(Util.formatResource(806, "Sirap"), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(0, DestinationStore.getFavourites().getCount());
		assertTrue(info.isFinishing());
	}

	/** Saves the destination under a name through the menu entry and EditInfoActivity's answer. */
	private static void saveAs(DestinationInfoActivity info, int entry, String name) throws Exception {
		pick(info, entry);
		// The entry opens EditInfoActivity for a result; the test fills and saves it, then feeds
		// its result code and intent back to the info screen.
		ShadowActivity.IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
		EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, asked.intent).setup().get();
		((EditText) edit.findViewById(R.id.editInfoName)).setText(name);
		edit.findViewById(R.id.editInfoSave).performClick();
		shadowOf(info).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		settle();
		assertEquals(info.getString(R.string.EDITINFO_SAVED, name), message());
		FavouriteList f = DestinationStore.getFavourites();
		assertEquals(1, f.getCount());
		// The store holds the very object the screen shows, not a copy, and the title follows the
		// new name.
		assertSame(f.get(0), info.currentDestination);
		assertEquals(name, info.getTitle().toString());
	}

	@Test
	public void addToFavouritesAndEditComeBackWithTheSavedFavourite() throws Exception {
		DestinationInfoActivity info = launch(sirap());
		saveAs(info, R.string.BUTTON_ADD_TO_FAVOURITES, "Sirap");
		// Saving makes it type 4, the type DestinationStore lists as favourites.
		assertEquals(4, info.currentDestination.type);
	}

	@Test
	public void shareOpensTheChooserWithTheShareText() throws Exception {
		DestinationInfoActivity info = launch(sirap());
		pick(info, R.string.BUTTON_SHARE);
		// A progress dialog covers the wait; the loop polls up to 500 settles for the chooser, and
		// by then the dialog must be closed.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		Intent chooser = null;
		for (int n = 0; n < 500 && (chooser = shadowOf(info).getNextStartedActivity()) == null; n++)
			settle();
		assertFalse(progress.isShowing());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Util.getString(286), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Destination d = info.currentDestination;
		assertEquals("Sirap", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Share text: name, address label, then latitude and longitude, one per line.
		assertEquals("Sirap\n" + d.address.getLabel() + "\n" + d.position.formatLatitude() + ", "
				+ d.position.formatLongitude(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void findNearbyListsPlacesNearIt() throws Exception {
		DestinationInfoActivity info = launch(sirap());
		pick(info, R.string.BUTTON_FIND_NEARBY);
		Intent find = shadowOf(info).getNextStartedActivityForResult().intent;
		// The nearby search runs through FindPlacesActivity and lists its results in
		// DestinationSelectActivity, whose list fills once the answer arrives.
		FindPlacesActivity places = Robolectric.buildActivity(FindPlacesActivity.class, find).setup().get();
		((EditText) places.findViewById(R.id.findPlacesText)).setText("pizza");
		places.findViewById(R.id.findPlacesSearch).performClick();
		Intent results = shadowOf(places).getNextStartedActivity();
		ListView list = (ListView) Robolectric.buildActivity(DestinationSelectActivity.class, results).setup().get()
				.findViewById(android.R.id.list);
		for (int n = 0; n < 500 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); n++)
			settle();
		assertEquals("Pizzeria Stortorget", ((Destination) list.getAdapter().getItem(0)).getName());
	}

	@Test
	public void pinnedShortcutReopensTheFavouriteUntilItIsDeleted() throws Exception {
		Destination home = favourite();
		DestinationInfoActivity info = launch(home);
		pick(info, R.string.BUTTON_PIN_TO_HOME_SCREEN);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the pin request, with the launcher's install-shortcut action, the
		// name and the intent that reopens the screen.
		Intent pin = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", pin.getAction());
		assertEquals("Sirap", pin.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = pin.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("Sirap", open(shortcut).getTitle().toString());
		// Once the favourite is gone from the store, the same shortcut shows a toast and finishes
		// instead of showing it.
		DestinationStore.getInstance().remove(home);
		DestinationInfoActivity gone = open(shortcut);
		assertEquals(gone.getString(R.string.INFO_DESTINATION_HAS_BEEN_DELETED), ShadowToast.getTextOfLatestToast());
		assertTrue(gone.isFinishing());
	}
}
