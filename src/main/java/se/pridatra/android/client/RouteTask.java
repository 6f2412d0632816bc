package se.pridatra.android.client;

import android.os.AsyncTask;

import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.model.Location;

/**
 * Waits in the background for a position good enough to route from (a fixed one, not the last
 * known), then closes the route dialog and asks for the route to the delegate's pending item, as
 * its Continue button does at once. Its one parameter is whether the route is walked.
 */
final class RouteTask extends AsyncTask<Boolean, Void, Boolean> {
	/** Milliseconds between looks at the position. */
	private static final long POLL_INTERVAL = 250;
	final GuidanceDelegate delegate;
	final int detourIndex;

	RouteTask(final GuidanceDelegate delegate, final int detourIndex) {
		super();
		this.delegate = delegate;
		this.detourIndex = detourIndex;
	}

	@Override
	protected final Boolean doInBackground(final Boolean... walking) {
		Location location = AppContext.getInstance().gps.getLocation();
		while (!location.isFixed()) {
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				// cancel(true) interrupts the wait.
				return null;
			}
			location = AppContext.getInstance().gps.getLocation();
		}
		return walking[0];
	}

	@Override
	protected final void onPostExecute(final Boolean walking) {
		this.delegate.dismissRouteDialog();
		this.delegate.calculateRoute(this.delegate.pendingActivity, this.delegate.pendingItem,
				walking.booleanValue(), this.detourIndex);
	}
}
