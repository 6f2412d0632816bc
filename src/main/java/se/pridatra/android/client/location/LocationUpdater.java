package se.pridatra.android.client.location;

import android.os.Handler;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.PositionProvider;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.Location;

/**
 * The ad updates of the screen that is the static callback, and the ad events it sends. While
 * started, each update shows the ad area to a user without a licence and hides it from a licensed
 * one; for the former it also tells the callback whether the current position has changed or is
 * missing, and the next update follows a minute later. Events go to the handler as messages, the
 * event as what and its data as obj. An updater made for a destination (a coupon's place, a
 * listed company) sends its events about that destination to the app-wide handler, with the
 * destination as obj when there is no data.
 */
public class LocationUpdater {
	private static final long UPDATE_INTERVAL = 60 * 1000;

	/** The screen whose ad area is updated. */
	public static LocationCallback callback;

	private final Handler handler;
	private final Destination destination;
	/** The position at the last update; the provider makes a new one for each change. */
	private Location lastLocation;

	private final Runnable update = new Runnable() {
		public void run() {
			if (callback == null) {
				return;
			}
			if (ClientSession.getInstance().hasLicense()) {
				callback.hideAds();
				return;
			}
			callback.showAds();
			handler.postDelayed(this, UPDATE_INTERVAL);
			final PositionProvider gps = AppContext.getInstance().gps;
			if (!gps.hasLocation()) {
				callback.onLocationError();
			} else if (gps.getLocation() != lastLocation) {
				lastLocation = gps.getLocation();
				callback.onLocationUpdate();
			}
		}
	};

	public LocationUpdater(final Handler handler) {
		this.handler = handler;
		this.destination = null;
	}

	/** An updater whose events (such as 2408, the coupon was opened) are about the destination. */
	public LocationUpdater(final Destination destination) {
		this.handler = BaseActivity.mainHandler;
		this.destination = destination;
	}

	/** Posts the event (such as 2403, the ad button was pressed) with its data to the handler. */
	public void send(final short event, final Object data) {
		handler.obtainMessage(event, data != null ? data : destination).sendToTarget();
	}

	/** Runs an update now and keeps them running until stop; the position now counts as known. */
	public void start() {
		handler.removeCallbacks(update);
		lastLocation = AppContext.getInstance().gps.getLocation();
		update.run();
	}

	public void stop() {
		handler.removeCallbacks(update);
	}
}
