/*
 * Appends the chosen destination as the final stop of the shared itinerary when this dialog choice
 * is picked, then reopens the travel plan screen to reroute. GuidanceDelegate.askAddStop builds it
 * after rejecting destinations too close to a remaining stop.
 */
package se.pridatra.android.client;

import android.content.DialogInterface;
import android.content.Intent;

import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.AppContext;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.util.IntentUtil;

final class AppendStopListener implements DialogInterface.OnClickListener {
	final GuidanceDelegate delegate;
	final Destination item;
	final BaseActivity activity;

	AppendStopListener(GuidanceDelegate delegate, Destination destination,
			BaseActivity activity) {
		super();
		this.delegate = delegate;
		item = destination;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Add it as final destination.
		AppContext.getInstance().guidance
				.getItinerary().getStops().add(item);
		// CLEAR_TOP with SINGLE_TOP brings an existing TravelPlanActivity forward and closes the
		// screens above it, instead of stacking a second copy.
		final Intent planIntent = IntentUtil.createIntent(activity, TravelPlanActivity.class);
		planIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		planIntent.putExtra("Reroute", true);
		activity.startActivityForResult(planIntent, 0);
	}
}
