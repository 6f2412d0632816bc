package se.pridatra.android.client.location;

import android.app.Activity;

/**
 * The screen LocationUpdater works for: it shows or hides the screen's ad area. The updater may
 * call from any thread.
 */
public interface LocationCallback {
	Activity getActivity();

	/** Shows the ad area in place of the top frame. */
	void showAds();

	/** Shows the top frame in place of the ad area. */
	void hideAds();
}
