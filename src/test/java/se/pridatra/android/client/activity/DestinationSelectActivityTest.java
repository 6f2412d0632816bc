/*
 * Drives DestinationSelectActivity through Robolectric. Each screen is built from an intent filled
 * by one of the activity's static start helpers, then the main looper is turned until the expected
 * rows, dialog or next activity appear. The rows and shownDialog helpers poll a bounded number of
 * looper turns, so answers produced by background work are awaited without hanging forever. The
 * tests touch process-wide singletons: DestinationStore, SearchHistory, the GPS location in
 * AppContext, MapHelper's area and LocationUpdater's callback. setUp marks setup complete and
 * tearDown resets each of those, so the tests do not depend on their order.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.Screens.settle;
import static se.pridatra.android.client.activity.Screens.shownDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewSwitcher;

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
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.location.LocationUpdater;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.model.Address;
import se.pridatra.guidance.model.AsyncSearchManager;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.MapHelper;
import se.pridatra.guidance.model.SearchHistory;
import se.pridatra.guidance.model.YwpResponse;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationStore;
import se.pridatra.util.Util;

/** The search results screen, started as the app starts it, with the server stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class DestinationSelectActivityTest {
	/**
	 * Favourites a test adds to the shared DestinationStore. tearDown removes exactly these, so
	 * the store ends as it began. The raw Vector is handed straight to DestinationStore.addAll.
	 */
	private final Vector favourites = new Vector();

	@Before
	public void setUp() {
		// Without this flag the activity sends the user to SetupActivity instead of searching, as
		// unlicensedUserNotSetUpIsSentToSetup shows.
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setSetupComplete(true);
	}

	@After
	public void tearDown() {
		for (int i = 0; i < favourites.size(); i++)
			DestinationStore.getInstance().remove((Destination) favourites.get(i));
		SearchHistory.instance.entries.removeAllElements();
		// Puts back a zero location with SOURCE_NONE, so a later test does not sort by the GPS fix
		// that the sort test sets.
		AppContext.getInstance().gps.set(new Location(0, 0, Location.SOURCE_NONE), Location.SOURCE_NONE);
		// The address search sets MapHelper.city to the address's city, so the area is cleared for
		// later tests.
		MapHelper.setArea(null, null);
		LocationUpdater.callback = null;
	}

	private static DestinationSelectActivity launch(Intent intent) {
		// setup() runs create, start and resume, so the search has been started when this returns.
		// Its results still arrive later and must be awaited with rows or shownDialog.
		return Robolectric.buildActivity(DestinationSelectActivity.class, intent).setup().get();
	}

	private static Intent oneLine(String text) {
		Intent i = new Intent();
		DestinationSelectActivity.startWithOneLineSearch(i, text, null);
		return i;
	}

	private static Intent ywp(String what, byte type) {
		Intent i = new Intent();
		// Person-type answers pass 6 as the second argument and every other type passes 4.
		DestinationSelectActivity.startWithDestinationList(i, type == YwpResponse.TYPE_PERSON ? 6 : 4,
				new YwpResponse(what, null, type), null, true);
		return i;
	}

	/** The names listed (not the footer) once at least n rows have come and the answers settled. */
	private static List<String> rows(DestinationSelectActivity a, int n) throws InterruptedException {
		ListView list = a.listView;
		// Turns the looper up to 500 times (about five seconds with settle's 10 ms sleep) until at
		// least n non-footer rows are listed. With n of 0 this wait is skipped entirely.
		for (int i = 0; i < 500 && list.getCount() - list.getFooterViewsCount() < n; i++)
			settle();
		// Ten more turns let late pages or a re-sort land after the count is met, so the list read
		// below is the settled one, not merely the first n rows.
		for (int i = 0; i < 10; i++)
			settle();
		List<String> names = new ArrayList<String>();
		// A ListView places footers after its data rows, so counting items minus footers visits
		// only Destination rows.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			names.add(((Destination) list.getItemAtPosition(i)).getName());
		return names;
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// The button's listener may post work to the main looper, so idling runs it before
		// assertions such as isFinishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Destination opened(Intent next) throws Exception {
		// Checks that the intent targets DestinationInfoActivity before the destination extra is
		// read back from it.
		assertEquals(DestinationInfoActivity.class.getName(), next.getComponent().getClassName());
		return IntentUtil.getObject(next, "se.pridatra.android.client.destination", Destination.class);
	}

	@Test
	public void oneLineSearchListsMatchesAfterUpToTwoMatchingFavourites() throws Exception {
		// "PIZZA" matches the query exactly apart from case, "Best pizza" and "Pizza place" match
		// partly, and "Home" does not match. Only two favourites are listed, so "Pizza place" is
		// left out.
		for (String name : new String[] { "Best pizza", "Home", "PIZZA", "Pizza place" })
			favourites.add(new Destination((byte) 4, name, null, new GeoPosition(59.3f, 18f)));
		DestinationStore.getInstance().addAll(favourites);
		List<String> places = Arrays.asList("Pizzeria Avenyn", "Pizzeria Stortorget");
		// Without markFavouritesSearch only the server's matches are listed, and none of the
		// stored favourites.
		assertEquals(places, rows(launch(oneLine("pizza")), 2));
		Intent marked = oneLine("pizza");
		DestinationSelectActivity.markFavouritesSearch(marked);
		// The exact match first, then the first partial one.
		assertEquals(Arrays.asList("PIZZA", "Best pizza", "Pizzeria Avenyn", "Pizzeria Stortorget"),
				rows(launch(marked), 4));
	}

	@Test
	public void addressIntersectionPositionAndYwpSearchesListTheirResults() throws Exception {
		Address kungs = new Address();
		kungs.street = "Kungs";
		kungs.city = "Stockholm";
		Intent i = new Intent();
		DestinationSelectActivity.startWithAddress(i, 5, kungs, false, null);
		assertEquals(Arrays.asList("Kungsgatan 30, Stockholm", "Kungsträdgårdsgatan 1, Stockholm"), rows(launch(i), 2));
		// The address search records the searched address's city in MapHelper.
		assertEquals("Stockholm", MapHelper.city);

		DestinationSelectActivity.startWithIntersection(i = new Intent(), "SE", "Stockholm", "Kungsgatan", null, null);
		assertEquals(Arrays.asList("Drottninggatan / Kungsgatan, Stockholm", "Kungsgatan / Vasagatan, Stockholm"),
				rows(launch(i), 2));

		assertEquals(Arrays.asList("Nordic Bank AB", "Nordic Bank AB"), rows(launch(ywp("bank", YwpResponse.TYPE_COMPANY)), 2));
		assertEquals(Arrays.asList("Anna Lindqvist"), rows(launch(ywp("lindqvist", YwpResponse.TYPE_PERSON)), 1));

		// A position opens its info screen straight away.
		DestinationSelectActivity.startWithPosition(i = new Intent(), "59.33", "18.06", null);
		DestinationSelectActivity a = launch(i);
		// With n of 0 this only runs the ten settling turns, which lets the position lookup finish
		// before the started intent is read.
		rows(a, 0);
		Destination d = opened(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.GENERAL_MAP_POSITION), d.getName());
		assertEquals(59.33f, d.position.latitude, 1e-4);
		assertEquals(18.06f, d.position.longitude, 1e-4);
	}

	@Test
	public void emptyAnswerShowsItsMessageAndOkClosesButTooManyAskToRefine() throws Exception {
		// The query is put in the history first so the test can show that an empty answer takes it
		// out again.
		SearchHistory.instance.add("zzz");
		DestinationSelectActivity a = launch(oneLine("zzz"));
		AlertDialog d = shownDialog();
		assertEquals("No matches for \"zzz\" near " + a.getString(R.string.BUTTON_NEARBY_ME) + ".",
				shadowOf(d).getMessage().toString());
		assertTrue(SearchHistory.instance.entries.isEmpty());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		Intent i = new Intent();
		// An empty Address yields ten rows plus a refine prompt. Here OK leaves the screen open,
		// whereas OK after an empty answer closes it.
		DestinationSelectActivity.startWithAddress(i, 5, new Address(), false, null);
		a = launch(i);
		assertEquals(10, rows(a, 10).size());
		d = shownDialog();
		assertEquals(a.getString(R.string.INFO_PLEASE_REFINE_YOUR_SEARCH), shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.isFinishing());
	}

	@Test
	public void sortSpinnerOrdersByTheChosenCriterionAndBottomBarSwitchesListAndMap() throws Exception {
		// A GPS fix is set so that ordering by distance is possible, and Restaurang Sjöboden comes
		// first from this fix. Choosing entry 2 lists the names alphabetically, and entry 1
		// restores the order the screen opened with.
		AppContext.getInstance().gps.set(new Location(59.3326f, 18.0649f, 0), Location.SOURCE_GPS);
		DestinationSelectActivity a = launch(oneLine("restaurant"));
		List<String> byDistance = rows(a, 5);
		assertEquals(3, a.sortSpinner.getCount());
		a.sortSpinner.setSelection(2);
		assertEquals(Arrays.asList("Pizzeria Avenyn", "Pizzeria Stortorget", "Restaurang Feskekôrka",
				"Restaurang Sjöboden", "Restaurang Tre Kronor"), rows(a, 5));
		a.sortSpinner.setSelection(1);
		assertEquals(byDistance, rows(a, 5));
		assertEquals("Restaurang Sjöboden", byDistance.get(0));

		ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.view_switcher1);
		// The second radio button shows the switcher's second child and hides addButton. The first
		// radio button brings back the list and the button.
		a.findViewById(R.id.radio2).performClick();
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals(View.GONE, a.addButton.getVisibility());
		a.findViewById(R.id.radio1).performClick();
		assertEquals(0, switcher.getDisplayedChild());
		assertEquals(View.VISIBLE, a.addButton.getVisibility());
	}

	@Test
	public void tappingAPlaceOpensItsInfoAndACompanySendsTheUpdaterEvent() throws Exception {
		DestinationSelectActivity a = launch(oneLine("sirap"));
		assertEquals(Arrays.asList("Kaffebaren Sirap"), rows(a, 1));
		// A null view is enough here, since the click is resolved from the position.
		a.listView.performItemClick(null, 0, 0);
		assertEquals("Kaffebaren Sirap", opened(shadowOf(a).getNextStartedActivity()).getName());

		a = launch(ywp("bank", YwpResponse.TYPE_COMPANY));
		rows(a, 2);
		// Tapping a company row posts message 2403, carrying the tapped Destination, to
		// BaseActivity.mainHandler. No new activity is started.
		a.listView.performItemClick(null, 1, 1);
		assertTrue(BaseActivity.mainHandler.hasMessages(2403, a.listView.getItemAtPosition(1)));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void failedRequestClosesOrShowsItsErrorAnd61OffersTheShop() throws Exception {
		Intent i = new Intent();
		// Coordinates that are not numbers make the position request fail. The loop below waits
		// for the activity to finish on its own.
		DestinationSelectActivity.startWithPosition(i, "north", "east", null);
		DestinationSelectActivity a = launch(i);
		for (int n = 0; n < 500 && !a.isFinishing(); n++)
			settle();
		assertTrue(a.isFinishing());

		a = launch(new Intent());
		// Calls the failure callback directly with code 16. The error text becomes the dialog's
		// title, and OK closes the screen.
		a.onTaskFailed(null, ConsumeRequest.OP_SEARCH, (byte) 16, null);
		AlertDialog d = shownDialog();
		assertEquals(Util.getErrorMessage((byte) 16, null), shadowOf(d).getTitle().toString());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		a = launch(new Intent());
		// With code 61 the error text is the dialog's message and the screen stays open. The
		// negative button starts ShopActivity and closes the screen.
		a.onTaskFailed(null, ConsumeRequest.OP_SEARCH, (byte) 61, null);
		d = shownDialog();
		assertEquals(Util.getErrorMessage((byte) 61, null), shadowOf(d).getMessage().toString());
		assertFalse(a.isFinishing());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void geoQueryGivenToTheMapOpensTheOneLineSearch() throws Exception {
		ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=pizza"))).setup().get();
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(DestinationSelectActivity.class.getName(), next.getComponent().getClassName());
		// The extra key is built through BaseActivity.extraName rather than written out in full.
		assertEquals("pizza", next.getStringExtra(BaseActivity.extraName("oneLineSearchText")));
		assertEquals(Arrays.asList("Pizzeria Avenyn", "Pizzeria Stortorget"), rows(launch(next), 2));
	}

	@Test
	public void pagesComingWhileMoreRemainShowOneFooter() throws Exception {
		DestinationSelectActivity a = launch(new Intent());
		// The manager is fed pages directly through onEvent, with no server involved. Each page
		// has an excessCount of 1, meaning more remain, yet two such pages still leave exactly one
		// footer.
		AsyncSearchManager search = new AsyncSearchManager(a, "pizza", false);
		for (String name : new String[] { "Pizzeria Avenyn", "Pizzeria Stortorget" }) {
			DestinationList page = new DestinationList(true);
			page.add(new Destination((byte) 4, name, null, new GeoPosition(59.3f, 18f)));
			page.excessCount = 1;
			search.onEvent(null, ConsumeRequest.EVENT_SEARCH_PAGE, page);
		}
		assertEquals(2, rows(a, 2).size());
		assertEquals(1, a.listView.getFooterViewsCount());
	}

	@Test
	public void unlicensedUserNotSetUpIsSentToSetup() throws Exception {
		// Overrides the flag that setUp sets, so launching with an empty intent redirects to
		// setup.
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setSetupComplete(false);
		DestinationSelectActivity a = launch(new Intent());
		assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
