/*
 * Runs when the dialog that waits for a position is cancelled. It cancels the delegate's
 * background RouteTask, if one exists, and allows interruption.
 */
package se.pridatra.android.client;

import android.content.DialogInterface;

final class CancelRouteListener implements DialogInterface.OnCancelListener {
	final GuidanceDelegate delegate;

	CancelRouteListener(GuidanceDelegate delegate) {
		super();
		this.delegate = delegate;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (this.delegate.routeTask != null) {
			this.delegate.routeTask.cancel(true);
		}
	}
}
