/*
 * Registers a main-thread handler with GuidanceDelegate, turns guiding on, and turns the
 * delegate's messages into text. Message 3 carries seconds and metres in arg1 and arg2, and 4
 * carries a Route whose duration and distance are shown. Messages 9 and 10 set the info line, and
 * 12 and 15 name the reached stop or destination. It also builds the report drawer; back walks
 * through the drawer, and onDestroy stops its loading.
 */
package se.pridatra.android.client.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.report.ReportComponent;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.util.Util;

/**
 * The guidance screen: starts guiding along the current route, takes GuidanceDelegate's messages
 * and shows what they carry: the remaining time and distance, the stop or destination reached, and
 * the latest piece of information.
 */
public class GuidanceActivity extends BaseActivity {
	private TextView timeText;
	private TextView distanceText;
	private TextView stopText;
	private TextView infoText;
	private ReportComponent reportComponent;

	/**
	 * Built on the main looper, so every message is handled on the UI thread and may touch the
	 * TextViews, whichever thread sends it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 3:
				showRouteInfo(msg.arg1, msg.arg2);
				break;
			case 4: {
				final Route route = (Route) msg.obj;
				showRouteInfo(route.duration, route.distance);
				break;
			}
			case 9:
				infoText.setText(String.valueOf(msg.obj));
				break;
			case 10:
				infoText.setText(((FavouriteEditTask) msg.obj).name);
				break;
			// Messages 12 and 15 write the same field, so reaching the destination replaces the
			// last waypoint text.
			case 12:
				stopText.setText(getString(R.string.GUIDANCE_WAYPOINT_REACHED, ((Destination) msg.obj).getName()));
				break;
			case 15:
				stopText.setText(getString(R.string.GUIDANCE_DESTINATION_REACHED, ((Destination) msg.obj).getName()));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidance);
		initScreen("GuidanceActivity", R.string.GUIDANCE_TITLE);
		timeText = (TextView) findViewById(R.id.guidance_time);
		distanceText = (TextView) findViewById(R.id.guidance_distance);
		stopText = (TextView) findViewById(R.id.guidance_stop);
		infoText = (TextView) findViewById(R.id.guidance_info);
		// The handler is registered before setGuiding(true), so it is in place when guiding
		// starts.
		GuidanceDelegate.getInstance().setHandler(handler);
		AppContext.getInstance().guidance.setGuiding(true);
		reportComponent = new ReportComponent(this);
		// The drawer's menu is built for the device's SDK level.
		reportComponent.buildMenu(Build.VERSION.SDK_INT);
	}

	/** Back goes back in the open report drawer (detail, menu, closed) before it leaves the screen. */
	@Override
	public void onBackPressed() {
		if (reportComponent.isOpened())
			reportComponent.goBack(true);
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		reportComponent.cancelLoading();
	}

	/** Seconds and metres left. */
	private void showRouteInfo(final int time, final int distance) {
		// Messages 3 and 4 both end here. The time goes through Util.formatElapsed, and the
		// distance through Util.formatDistance with its flag false.
		timeText.setText(Util.formatElapsed(time));
		distanceText.setText(Util.formatDistance(distance, false));
	}
}
