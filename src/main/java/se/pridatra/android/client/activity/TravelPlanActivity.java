package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.Itinerary;
import se.pridatra.guidance.RouteState;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.service.ConsumeRequest;

/**
 * The travel plan: the itinerary's stops in order. Started (or brought back) with the "Reroute"
 * extra after a stop was added, it asks for the route through the stops not yet passed.
 */
public class TravelPlanActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_plan);
		initScreen("TravelPlanActivity", R.string.TRAVELPLAN_TITLE);
		showStops();
		if (savedInstanceState == null && getIntent().getBooleanExtra("Reroute", false)) {
			reroute();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showStops();
		if (intent.getBooleanExtra("Reroute", false)) {
			reroute();
		}
	}

	private void showStops() {
		final Vector stops = AppContext.getInstance().guidance.getItinerary().getStops();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (int i = 0; i < stops.size(); i++) {
			adapter.add(((Destination) stops.elementAt(i)).getName());
		}
		((ListView) findViewById(R.id.travel_plan_list)).setAdapter(adapter);
	}

	/** A route of the current route's kind of travel, through the stops from the current one on. */
	private void reroute() {
		final RouteState guidance = AppContext.getInstance().guidance;
		final Itinerary itinerary = guidance.getItinerary();
		final Vector stops = new Vector(itinerary.getStops().subList(itinerary.getCurrentIndex(), itinerary.getStops().size()));
		final boolean walking = guidance.isReady() && guidance.getRoute().walking;
		// RouteState decides on traffic itself, so the sixth flag is not given.
		final ConsumeRequest request = guidance.calculateRoute(null, stops,
				walking ? Route.ROUTE_TYPE_WALKING : ClientSession.getInstance().routeType, false, null, false, false, false, 0, false);
		GuidanceDelegate.getInstance().showRerouteProgress(this, request);
	}
}
