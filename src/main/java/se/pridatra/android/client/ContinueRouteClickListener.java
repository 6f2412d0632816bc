/*
 * Handles the Continue button of the dialog that waits for a position. It cancels any running
 * RouteTask, then routes at once through GuidanceDelegate.calculateRoute, using the destination,
 * walking flag and detour index captured when the dialog was built.
 */
package se.pridatra.android.client;

import android.content.DialogInterface;

import se.pridatra.guidance.model.Destination;
import se.pridatra.android.client.activity.BaseActivity;

final class ContinueRouteClickListener implements DialogInterface.OnClickListener {
	final GuidanceDelegate delegate;
	final BaseActivity activity;
	final Destination item;
	final boolean walking;
	final int detourIndex;

	ContinueRouteClickListener(GuidanceDelegate delegate, BaseActivity activity,
			Destination destination, boolean walking, int detourIndex) {
		super();
		this.delegate = delegate;
		this.activity = activity;
		item = destination;
		this.walking = walking;
		this.detourIndex = detourIndex;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (this.delegate.routeTask != null) {
			this.delegate.routeTask.cancel(true);
		}
		this.delegate.calculateRoute(this.activity, this.item,
				this.walking, this.detourIndex);
	}
}
