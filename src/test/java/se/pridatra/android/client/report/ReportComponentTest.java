/*
 * Exercises the report drawer on GuidanceActivity: choosing one of three report kinds from its
 * list, filling the detail pane, then sending it, keeping it for later or backing out. Opening the
 * drawer stores the current fix in ReportLocationStore, and a report carries that stored position
 * even after the fix moves. Sends are observed through the static Server.reports vector, which
 * await polls by size, and kept reports through ReportManager. Every test depends on openDrawer
 * having run first, since the list and panes only exist once the drawer is open.
 */
package se.pridatra.android.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.time.Duration;
import java.util.Vector;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.reports.ReportManager;
import se.pridatra.android.client.widget.PridatraSlidingDrawer;
import se.pridatra.core.comm.Server;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.Report;

@RunWith(RobolectricTestRunner.class)
public class ReportComponentTest {
	private GuidanceActivity screen;

	/** The guidance screen, at 59.33,18.06 driving 83 km/h, with the drawer open. */
	@Before
	public void openDrawer() {
		final Location here = new Location(59.33f, 18.06f, Location.SOURCE_GPS);
		// 83 is the speed the speed-limit wheel starts from; the test checks the index this yields
		// in each unit system.
		here.speed = 83;
		AppContext.getInstance().gps.set(here, Location.SOURCE_GPS);
		AppContext.getInstance().settings.imperial = false;
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setSetupComplete(true);
		// The fix above must be set before the screen is built; the click on the drawer's first
		// child that follows opens the drawer and stores that fix.
		screen = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
		((ViewGroup) screen.findViewById(R.id.report_drawer)).getChildAt(0).performClick();
	}

	/** AppContext outlives the test: back to metric and no position. */
	@After
	public void restore() {
		AppContext.getInstance().settings.imperial = false;
		AppContext.getInstance().gps.set(new Location(0, 0, Location.SOURCE_NONE), Location.SOURCE_NONE);
	}

	/**
	 * Clicks the row at position with a view taken from the adapter, idles the looper so the pane
	 * switch runs, and returns the pane found by its layout id, which also serves as its view id.
	 */
	private View choose(final int position, final int layoutId) {
		final ListView list = (ListView) screen.findViewById(R.id.report_list_portrait);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return screen.findViewById(layoutId);
	}

	/**
	 * A TextSwitcher holds two TextViews and swaps them, so the header is read from whichever is
	 * current.
	 */
	private String header() {
		return ((TextView) ((TextSwitcher) screen.findViewById(R.id.report_menu_header_text)).getCurrentView())
				.getText().toString();
	}

	/**
	 * Polls at most 500 times, 10 ms apart, about 5 s, for the vector to reach size, then idles
	 * once more so the sent toast and other posted results have run.
	 */
	private static void await(final Vector received, final int size) throws InterruptedException {
		for (int i = 0; i < 500 && received.size() < size; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingStoresThePositionAndListsTheKindsAndBackGoesBackThroughTheDrawer() {
		// Opening the drawer alone already shows the saved toast and stores 59.33.
		assertEquals(screen.getString(R.string.LOCATION_SAVED_TOAST), ShadowToast.getTextOfLatestToast());
		assertEquals(59.33f, ReportLocationStore.getInstance(screen).getPosition().latitude, 0.001f);
		final ListView list = (ListView) screen.findViewById(R.id.report_list_portrait);
		// Three kinds, with map issue last.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(screen.getString(R.string.REPORT_MAP_ISSUE), list.getAdapter().getItem(2).toString());

		// The turn restriction pane starts a countdown at 10 that hides itself once ten seconds of
		// looper time pass.
		final View detail = choose(1, R.layout.report_turn_restriction);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(screen.getString(R.string.REPORT_TURN_RESTRICTION_TITLE), header());
		final TextView countdown = (TextView) detail.findViewById(R.id.countdown_text);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals("10", countdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.GONE, countdown.getVisibility());

		// The first back returns from the pane to the list instead of leaving the screen.
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.REPORT_MENU_HEADER), header());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, detail.getVisibility());
		// Tapping the header closes the drawer; only then does back finish the activity.
		screen.findViewById(R.id.report_menu_header).performClick();
		assertFalse(((PridatraSlidingDrawer) screen.findViewById(R.id.report_drawer)).isOpened());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void speedLimitStartsAtTheSpeedInTheUsersUnitsAndIsSentWithTheStoredPosition() throws Exception {
		final WheelView wheel = (WheelView) choose(0, R.layout.report_speed_limit).findViewById(R.id.speed_limit);
		// At 83 in metric the wheel starts at item 16; after switching to imperial the same wheel
		// is set to 10.
		assertEquals(16, wheel.getCurrentItem());
		screen.findViewById(R.id.report_menu_header).performClick();
		AppContext.getInstance().settings.imperial = true;
		choose(0, R.layout.report_speed_limit);
		assertEquals(10, wheel.getCurrentItem());

		// The fix moves far away before sending, yet the report must carry 59.33, the position
		// stored when the drawer opened.
		AppContext.getInstance().gps.set(new Location(1f, 1f, Location.SOURCE_GPS), Location.SOURCE_GPS);
		// Counting before the send makes await wait for exactly one new report, whatever earlier
		// tests left in the vector.
		final int before = Server.reports.size();
		screen.findViewById(R.layout.report_speed_limit).findViewById(R.id.send_button).performClick();
		await(Server.reports, before + 1);
		final Report sent = (Report) Server.reports.lastElement();
		assertEquals(50, sent.speedLimit);
		assertEquals(59.33f, sent.position.latitude, 0.001f);
		assertEquals(screen.getString(R.string.REPORT_SENT), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turnRestrictionIsSentWithItsTextAndKindAndTheDrawerClosesOnTheMenu() throws Exception {
		final View detail = choose(1, R.layout.report_turn_restriction);
		((WheelView) detail.findViewById(R.id.turn_restriction_header)).setCurrentItem(2);
		final EditText text = (EditText) detail.findViewById(R.id.turn_text_message);
		text.setText("Only buses");
		final int before = Server.reports.size();
		detail.findViewById(R.id.send_button).performClick();
		await(Server.reports, before + 1);
		final Report sent = (Report) Server.reports.lastElement();
		assertEquals(Report.TYPE_TURN_RESTRICTION, sent.type);
		// The category is the wheel index chosen above.
		assertEquals(2, sent.category);
		assertEquals("Only buses", sent.description);

		// A send closes the drawer, hides the pane, puts back the menu header and empties the text
		// field.
		assertFalse(((PridatraSlidingDrawer) screen.findViewById(R.id.report_drawer)).isOpened());
		assertEquals(View.INVISIBLE, detail.getVisibility());
		assertEquals(screen.getString(R.string.REPORT_MENU_HEADER), header());
		assertEquals("", text.getText().toString());
	}

	/** At 360x640 dp the detail pane is narrow; a finger where Later shows keeps the report, unsent. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void mapIssueNeedsTextToSendAndATapOnLaterKeepsItUnsentForTheNextGuidanceScreen() throws Exception {
		final View detail = choose(2, R.layout.report_map_issue);
		final View send = detail.findViewById(R.id.send_button);
		// Send stays disabled until the text field has content.
		assertFalse(send.isEnabled());
		((EditText) detail.findViewById(R.id.issue_text_message)).setText("Bridge is gone");
		assertTrue(send.isEnabled());
		((WheelView) detail.findViewById(R.id.issue_header)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		final ReportManager manager = ReportManager.getInstance(screen);
		// No report may be kept before the tap.
		assertEquals(0, manager.getReportCount());
		final int sent = Server.reports.size();
		final View later = detail.findViewById(R.id.later_button);
		final int[] at = new int[2];
		// The touch goes through the decor view at the centre of Later's window position, so the
		// narrow layout from Config decides which view receives it, unlike a direct performClick.
		later.getLocationInWindow(at);
		final float x = at[0] + later.getWidth() / 2f;
		final float y = at[1] + later.getHeight() / 2f;
		final View window = screen.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Waits at most about 5 s for the report to be kept.
		for (int i = 0; i < 500 && manager.getReportCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, manager.getReportCount());
		// Keeping the report sends nothing.
		assertEquals(sent, Server.reports.size());
		assertFalse(((PridatraSlidingDrawer) screen.findViewById(R.id.report_drawer)).isOpened());
		final Report kept = (Report) manager.getReports().elements().nextElement();
		assertEquals(Report.TYPE_MAP_ISSUE, kept.type);
		assertEquals(1, kept.category);
		assertEquals("Bridge is gone", kept.description);

		// A new GuidanceActivity sends the kept report, leaving the manager empty.
		Robolectric.buildActivity(GuidanceActivity.class).setup();
		await(Server.reports, sent + 1);
		assertEquals(0, manager.getReportCount());
	}
}
