package se.pridatra.android.client;

import android.content.DialogInterface;
import android.content.Intent;

import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.AppContext;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.util.IntentUtil;

import java.util.Vector;

final class InsertStopListener implements DialogInterface.OnClickListener {
	final GuidanceDelegate delegate;
	final Destination item;
	final BaseActivity activity;

	InsertStopListener(GuidanceDelegate delegate, Destination destination,BaseActivity activity) {
		super();
		this.delegate = delegate;
		item = destination;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Determine which hop to insert the waypoint into so as to keep
		// the added route distance as small as possible.
		final GeoPosition myPosition = AppContext.getInstance().gps
				.getLocation();
		final Vector stops = AppContext.getInstance()
				.guidance.getItinerary().getStops();
		final int stopCount = stops.size();
		final int current = AppContext.getInstance().guidance.getItinerary().getCurrentIndex();
		int minimalDeltaDistance = Integer.MAX_VALUE;
		int wpIndex = -1;
		final GeoPosition poi = item.position;

		// Hop i runs from the previous stop, or from the current position for the current stop, to
		// stop i; passed stops are skipped.
		// Inserting at i puts the item on that hop. Extra distance is l1-poi + poi-l2 - l1-l2,
		// e.g. 600 + 700 - 1000 = 300. The strict < keeps the earliest hop on ties.
		for (int i = current; i < stopCount; i++) {
			final GeoPosition l1 = (i == current ? myPosition
					: ((Destination) stops.elementAt(i - 1)).position);
			final GeoPosition l2 = ((Destination) stops.elementAt(i)).position;
			final float delta = l1.distanceTo(poi) + poi.distanceTo(l2)
					- l1.distanceTo(l2);
			// The fraction is truncated, so hops that differ by under one unit can tie.
			final int deltaInt = (int) delta;
			if (deltaInt < minimalDeltaDistance) {
				minimalDeltaDistance = deltaInt;
				wpIndex = i;
			}
		}

		// Insert the stop at the chosen position
		// Changes the shared itinerary in place. TravelPlanActivity is then opened with the
		// Reroute extra set.
		AppContext.getInstance().guidance
				.getItinerary().getStops().insertElementAt(item,
						wpIndex);
		final Intent planIntent = IntentUtil.createIntent(this.activity, TravelPlanActivity.class);
		planIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		planIntent.putExtra("Reroute", true);
		activity.startActivityForResult(planIntent, 0);
	}
}
