package se.pridatra.android.client.location;

import android.app.Activity;

/**
 * The screen LocationUpdater works for: it shows or hides the screen's ad area and hears whether
 * the current position has changed or is missing. The updater may call from any thread.
 * BaseActivity gives every screen empty versions of the four calls, so a screen implements only
 * those it uses.
 */
public interface LocationCallback {
	Activity getActivity();

	/** Shows the ad area in place of the top frame. */
	void showAds();

	/** Shows the top frame in place of the ad area. */
	void hideAds();

	/** The current position has changed since the last update. */
	void onLocationUpdate();

	/** There is no current position. */
	void onLocationError();
}
