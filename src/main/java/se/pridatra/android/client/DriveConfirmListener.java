/*
 * Runs when the user agrees to route without a GPS fix in GuidanceDelegate.routeWithConfirmation.
 * It continues into showRouteDialog with the same destination, walking flag and detour index, so
 * the usual distance and fix checks still apply.
 */
package se.pridatra.android.client;

import android.content.DialogInterface;

import se.pridatra.guidance.model.Destination;
import se.pridatra.android.client.activity.BaseActivity;

final class DriveConfirmListener implements DialogInterface.OnClickListener
{
	final GuidanceDelegate delegate;
	final BaseActivity activity;
	final Destination item;
	final boolean walking;
	final int detourIndex;

	DriveConfirmListener(GuidanceDelegate delegate, BaseActivity activity, Destination item, boolean walking, int detourIndex) {
		super();
		this.delegate = delegate;
		this.activity = activity;
		this.item = item;
		this.walking = walking;
		this.detourIndex = detourIndex;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		this.delegate.showRouteDialog(this.activity, this.item, this.walking, this.detourIndex);
	}
}
