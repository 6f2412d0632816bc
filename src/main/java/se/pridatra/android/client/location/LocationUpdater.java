package se.pridatra.android.client.location;

import android.os.Handler;

import se.pridatra.guidance.ClientSession;

/**
 * The ad updates of the screen that is the static callback, and the ad events it sends. While
 * started, each update shows the ad area to a user without a licence and hides it from a licensed
 * one, and the next update follows a minute later. Events go to the handler as messages, the event
 * as what and its data as obj.
 */
public class LocationUpdater {
	private static final long UPDATE_INTERVAL = 60 * 1000;

	/** The screen whose ad area is updated. */
	public static LocationCallback callback;

	private final Handler handler;

	private final Runnable update = new Runnable() {
		public void run() {
			if (callback == null) {
				return;
			}
			if (ClientSession.getInstance().hasLicense()) {
				callback.hideAds();
			} else {
				callback.showAds();
				handler.postDelayed(this, UPDATE_INTERVAL);
			}
		}
	};

	public LocationUpdater(final Handler handler) {
		this.handler = handler;
	}

	/** Posts the event (such as 2403, the ad button was pressed) with its data to the handler. */
	public void send(final short event, final Object data) {
		handler.obtainMessage(event, data).sendToTarget();
	}

	/** Runs an update now and keeps them running until stop. */
	public void start() {
		handler.removeCallbacks(update);
		update.run();
	}

	public void stop() {
		handler.removeCallbacks(update);
	}
}
