/*
 * Singleton that links the guidance engine to the Android screens. Engine callbacks from
 * GuidanceCallback are mostly turned into Messages for the Handler set by setHandler, so they are
 * handled on that Handler's thread. Route results start the map or guidance screen from the stored
 * activity. Routing starts at routeWithConfirmation or showRouteDialog. With a usable fix these
 * call calculateRoute, which requests a route and shows a progress dialog. Otherwise they show a
 * waiting dialog and run a RouteTask. The dialog listener classes share state with this class
 * through package-private fields such as progressDialog and routeTask.
 */
package se.pridatra.android.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.model.navigation.GuidanceInfo;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.model.navigation.GuidanceCallback;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.VoiceGuidance;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.AppContext;
import se.pridatra.util.Util;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.opengl.MapController;
import se.pridatra.android.client.util.config.DeviceConfig;
import se.pridatra.android.client.widget.RouteProgressDialog;

public final class GuidanceDelegate implements GuidanceCallback {
	/**
	 * Created once in the static initializer, so getInstance never returns null.
	 */
	private static GuidanceDelegate instance;
	/**
	 * Progress dialog for a route calculation or reroute. The route callbacks dismiss and clear
	 * it, and the detour cancel listeners dismiss it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Activity from the last showRouteDialog call. detachActivity compares against it to stop the
	 * RouteTask.
	 */
	BaseActivity pendingActivity;
	/**
	 * Activity that receives route results. onRouteCalculated starts the next screen from it;
	 * onRouteError reports to it and then clears it.
	 */
	BaseActivity activity;
	/**
	 * Target of all callback messages. onUpdate, onFavouriteEdit and onDataChanged skip posting
	 * while it is null.
	 */
	private Handler handler;
	/**
	 * Dialog shown while waiting for a position. getRouteDialog and dismissRouteDialog give access
	 * to it.
	 */
	private RouteProgressDialog routeDialog;
	private AlertDialog alertDialog;
	/**
	 * Background task started by showRouteDialog while waiting for a position.
	 * CancelRouteListener, ContinueRouteClickListener and detachActivity cancel it.
	 */
	RouteTask routeTask;
	boolean rerouting;
	Destination pendingItem;

	/**
	 * Detour time and distance stored by setDetourValues and returned through the GuidanceCallback
	 * getters.
	 */
	private int detourTime;

	private int detourDistance;

	public static GuidanceDelegate getInstance() {
		return instance;
	}

	static {
		instance = new GuidanceDelegate();
	}

	private GuidanceDelegate() {
		super();
	}

	@Override
	public final void onUpdate() {
		if (this.handler != null) {
			this.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Packs the route time into arg1 and the distance into arg2 of a single message.
	 */
	@Override
	public final void onRouteInfo(final int time, final int distance) {
		final Message m = this.handler.obtainMessage();
		m.what = 3;
		m.arg1 = time;
		m.arg2 = distance;
		this.handler.sendMessage(m);
	}

	/**
	 * Only event id 5 has an effect; any other id is ignored.
	 */
	@Override
	public final void onEvent(final int id) {
		switch (id) {
		case 5: {
			// Give the audible signal unless sound is off, then notify the handler
			if (!AppContext.getInstance().guidance.soundDisabled) {
				// With playTone set, the tone goes through sendToggle(true); otherwise the static
				// sendBytePair is used.
				if (AppContext.getInstance().settings.playTone) {
					AppContext
							.getInstance().voiceGuidance.sendToggle(true);
				} else {
					final VoiceGuidance voiceGuidance = AppContext
							.getInstance().voiceGuidance;
					VoiceGuidance.sendBytePair((byte) 36, (byte) 0);
				}
			}
			final Message a = this.handler
					.obtainMessage();
			a.what = 13;
			this.handler.sendMessage(a);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Passes the edit task as the message object so the handler can act on it.
	 */
	@Override
	public final void onFavouriteEdit(final FavouriteEditTask task) {
		if (this.handler != null) {
			final Message m = this.handler
					.obtainMessage();
			m.what = 10;
			m.obj = task;
			this.handler.sendMessage(m);
		}
	}

	/**
	 * True when there is no guidance object or it is not navigating. isGuidanceInactive applies
	 * the same test.
	 */
	@Override
	public final boolean isRouteInactive() {
		return AppContext.getInstance().guidance == null
				|| !AppContext.getInstance().guidance.isNavigating();
	}

	/**
	 * Posts the info's data rather than the GuidanceInfo itself.
	 */
	@Override
	public final void onInfo(final GuidanceInfo value) {
		final Message m = new Message();
		m.what = 9;
		m.obj = value.getData();
		this.handler.sendMessage(m);
	}

	@Override
	public final void onDataChanged() {
		if (this.handler != null) {
			this.handler.sendEmptyMessage(11);
		}
	}

	@Override
	public final int getDetourTime() {
		return this.detourTime;
	}

	@Override
	public final int getDetourDistance() {
		return this.detourDistance;
	}

	@Override
	public final void onDestination(final Destination destination) {
		final Message message = new Message();
		message.what = 15;
		message.obj = destination;
		this.handler.sendMessage(message);
	}

	/**
	 * Same as onDestination except for the what code, which lets the handler tell the two apart.
	 */
	@Override
	public final void onWaypoint(final Destination destination) {
		final Message message = new Message();
		message.what = 12;
		message.obj = destination;
		this.handler.sendMessage(message);
	}

	@Override
	public final boolean isGuidanceInactive() {
		return AppContext.getInstance().guidance == null
				|| !AppContext.getInstance().guidance.isNavigating();
	}

	/**
	 * Dismisses any progress dialog, then takes the first matching case. A voice result is posted
	 * to the handler. An overview route opens ShowMapActivity with showRoute. A guidance route
	 * opens GuidanceActivity. An alternative overview opens ShowMapActivity with
	 * showAlternativeRouteOverview. A null non-voice route does nothing more.
	 */
	@Override
	public final void onRouteCalculated(final Route route, final boolean voice) {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		if (voice) {
			final Message m = new Message();
			m.obj = route;
			m.what = 4;
			this.handler.sendMessage(m);
			BaseActivity.mainHandler.sendEmptyMessage(5);
			return;
		}
		if (route != null && route.isOverview()) {
			final Intent i = new Intent(this.activity, ShowMapActivity.class);
			i.putExtra("showRoute", true);
			this.activity.startActivity(i);
			// If the current screen is already a map showing an overview route, it is finished so
			// the new ShowMapActivity replaces it instead of stacking on it.
			if (this.activity instanceof ShowMapActivity) {
				final MapController mapController = ((ShowMapActivity) this.activity).mapController;
				if (mapController != null && mapController.route != null
						&& mapController.route.isOverview()) {
					this.activity.finish();
				}
			}
			BaseActivity.mainHandler.sendEmptyMessage(5);
			return;
		}
		if (route != null && route.isGuidance()) {
			final Intent i = new Intent(this.activity, GuidanceActivity.class);
			this.activity.startActivity(i);
			// Cleared so a later onRouteError does not report to the activity that handed off to
			// guidance.
			this.activity = null;
			return;
		}
		if (route != null && route.isAlternativeOverview()) {
			final Intent i = new Intent(this.activity, ShowMapActivity.class);
			i.putExtra("showAlternativeRouteOverview", true);
			this.activity.startActivity(i);
		}
	}

	/**
	 * Synchronized like the show methods that set progressDialog and activity. A failed dismiss is
	 * only logged, so the error still reaches the activity through handleResult with a null
	 * intent, -1, the error id and data. The activity is then forgotten.
	 */
	@Override
	public final synchronized void onRouteError(final byte id, final Object data) {
		try {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
		} catch (Exception ex) {
			Log.w("AndriodGuidanceDelegate", "Failed to dismiss progressDialog",
					ex);
		}
		if (this.activity != null) {
			this.activity.handleResult((Intent) null, -1, id,
					data);
			this.activity = null;
		}
	}

	/**
	 * Acts only for a valid request. It shows a rerouting progress dialog whose cancel listener is
	 * bound to this request, and records the activity for the route callbacks.
	 */
	public final synchronized void showRerouteProgress(final BaseActivity activity,
			final ConsumeRequest request) {
		if (request.isValid()) {
			this.progressDialog = BaseActivity.showProgressDialog(activity, null,
					activity.getString(R.string.INFO_REROUTING), false, true,
					new RerouteCancelListener(this, request));
			this.activity = activity;
		}
	}

	/**
	 * Acts only for a valid request. If the route already has stops, the message is built from the
	 * route distance and the last stop's name. Otherwise a generic calculating text is shown.
	 */
	public final synchronized void showDetourDialog(final BaseActivity activity,
			final ConsumeRequest request) {
		if (request.isValid()) {
			final Route route = (Route) request.result;
			final Vector stops = route.getStops();
			String message;
			if (stops.size() > 0) {
				final Destination lastStop = (Destination) stops
						.elementAt(stops.size() - 1);
				final int distance = route.distance;
				final String label = lastStop.getName();
				final boolean walking = route.walking;
				message = Route.formatDetourMessage(distance, label);
			} else {
				message = activity.getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR);
			}
			(this.progressDialog = activity.createProgressDialog((String) null,
					message)).setButton(activity.getString(R.string.BUTTON_CANCEL), new CancelDetourClickListener(this, request));
			// The button and the cancel listener both dismiss and cancel the request. Back and
			// outside touches are blocked, so the button is how the user stops the calculation.
			this.progressDialog.setOnCancelListener(new CancelDetourCancelListener(this, request));
			this.progressDialog.setCancelable(false);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.show();
			// Stored so onRouteCalculated and onRouteError can reach the screen that started the
			// request.
			this.activity = activity;
		}
	}

	public final void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public final void setDetourValues(final int seconds, final int meters) {
		this.detourTime = seconds;
		this.detourDistance = meters;
	}

	/**
	 * Broadcasts the map's traffic update action through the application context, and skips it
	 * while that context is null.
	 */
	@Override
	public final void onTrafficUpdate() {
		final Intent trafficIntent = new Intent(
				ShowMapActivity.trafficUpdateAction);
		final Context context = Application.getContext();
		if (context != null) {
			context.sendBroadcast(trafficIntent);
		}
	}

	/**
	 * With no GPS fix and a location source of 2, it asks first and continues through
	 * DriveConfirmListener only on OK. Otherwise it goes straight to showRouteDialog. A fixed
	 * position always goes direct, whatever its source.
	 */
	public final void routeWithConfirmation(final BaseActivity activity, final Destination item,
			final boolean walking, final int detourIndex) {
		if (!AppContext.getInstance().gps
				.hasGpsFix()
				&& AppContext.getInstance().gps.getLocation().source == 2) {
			(this.alertDialog = activity.createDialog(activity
					.getString(R.string.BUTTON_DRIVE), activity
					.getString(R.string.INFO_NO_GPS_ROUTE_USING_LAST_POSITION),
					R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK,
					new DriveConfirmListener(this, activity, item, walking, detourIndex)))
					.show();
		} else {
			this.showRouteDialog(activity, item, walking, detourIndex);
		}
	}

	/**
	 * Checks only stops from the current index onward, so passed stops are ignored. Any remaining
	 * stop closer than 30 stops the method with a message. Otherwise the user chooses to insert
	 * the item as an intermediate stop or append it as the final one.
	 */
	public final void askAddStop(final BaseActivity activity, final Destination item) {
		final int stopCount = AppContext.getInstance().guidance
				.getItinerary().getStops().size();
		int i = AppContext.getInstance().guidance
				.getItinerary().getCurrentIndex();
		// Reject a location too close to a remaining itinerary item
		while (i < stopCount) {
			final Destination stop = (Destination) AppContext
					.getInstance().guidance.getItinerary().getStops()
					.elementAt(i);
			if (item.position.distanceTo(stop.position) < 30.0f) {
				activity.showMessage(R.string.INFO_CHOSEN_LOCATION_IS_TOO_CLOSE_TO_ANOTHER_ITEM_IN_ITINERARY);
				return;
			}
			++i;
		}
		activity.createChoiceDialog(activity.getString(R.string.INFO_INTERMEDIATE_OR_FINAL_QUESTION),
				Util.formatResource(510, item.getName()), R.string.BUTTON_CANCEL, null, R.string.INFO_INTERMEDIATE,
				new InsertStopListener(this, item, activity), R.string.INFO_FINAL,
				new AppendStopListener(this, item, activity)).show();
	}

	/**
	 * Picks one of three paths by distance to the destination. Under 1 when walking or under 50
	 * when driving shows the already-there toast. A fixed location whose source is not 2 routes at
	 * once. Anything else shows a waiting dialog and starts a RouteTask. Example: 20 away from a
	 * fixed position routes when walking but shows the toast when driving.
	 */
	public final void showRouteDialog(final BaseActivity activity, final Destination item,
			final boolean walking, final int detourIndex) {
		// Recorded before branching, so detachActivity matches this activity on every path.
		this.pendingActivity = activity;
		this.pendingItem = item;
		final Location location = AppContext.getInstance().gps.getLocation();
		final float distance = location.distanceTo(item.position);
		if (walking ? (distance < 1.0f) : (distance < 50.0f)) {
			Toast.makeText(activity, R.string.INFO_YOU_ARE_ALREADY_THERE, Toast.LENGTH_LONG).show();
		} else if (location.isFixed() && location.source != 2) {
			this.calculateRoute(activity, item, walking, detourIndex);
		} else {
			final boolean approximate = location.isApproximate();
			this.pendingActivity = activity;
			final String title = activity.getString(walking ? R.string.BUTTON_WALK : R.string.BUTTON_DRIVE);
			RouteProgressDialog dialog;
			if (DeviceConfig.useDialogTheme) {
				dialog = new RouteProgressDialog(activity, R.style.AppDialogTheme);
			} else {
				dialog = new RouteProgressDialog(activity);
			}
			if (title != null) {
				dialog.setTitle(title);
			}
			this.routeDialog = dialog;
			this.routeDialog.setWalking(walking);
			final String waitingText = (approximate ? Util.getString(802)
					: Util.getString(801));
			final String continueHint = Util.formatResource(804,
					Util.getString(6));
			this.routeDialog.setMessage(waitingText + "\n\n"
					+ continueHint);
			this.routeDialog.setIndeterminate(false);
			this.routeDialog.setButton(activity.getString(R.string.GENERAL_CONTINUE),
					new ContinueRouteClickListener(this, activity, item, walking, detourIndex));
			// Cancelling stops the task; Continue skips the wait and routes at once.
			this.routeDialog.setOnCancelListener(new CancelRouteListener(this));
			this.routeDialog.show();
			// Started after the dialog shows and kept in routeTask so the cancel paths and
			// detachActivity can stop it. The walking flag is its only argument.
			final RouteTask task = new RouteTask(this,
					detourIndex);
			this.routeTask = task;
			task.execute(new Boolean[] { Boolean.valueOf(walking) });
		}
	}

	/**
	 * Requests a route to the single item and hands the request to showDetourDialog. That method
	 * shows progress only while the request is valid.
	 */
	final void calculateRoute(final BaseActivity activity, final Destination item, final boolean walking, final int detourIndex) {
		this.rerouting = true;
		final Vector destinations = new Vector();
		destinations.add(item);
		// Toll avoidance never applies to walking. Walking always uses the walking route mode, not the
		// session's mode.
		final boolean avoidTollRoads = ClientSession.getInstance().avoidTollRoads() && !walking;
		final int routeMode = walking ? Route.ROUTE_TYPE_WALKING : ClientSession.getInstance().routeType;
		final ConsumeRequest consumeRequest = AppContext.getInstance().guidance.calculateRoute(null, destinations, routeMode,
				false, null, avoidTollRoads, false, false, detourIndex, false);
		// instance is this same singleton object.
		GuidanceDelegate.instance.showDetourDialog(activity, consumeRequest);
	}

	/**
	 * Dismisses the dialog but keeps the field; getRouteDialog still returns null afterwards
	 * because it checks isShowing.
	 */
	public final void dismissRouteDialog() {
		if (this.routeDialog != null) {
			this.routeDialog.dismiss();
		}
	}

	/** The dialog that waits for a position to route from, while it shows; otherwise null. */
	public final RouteProgressDialog getRouteDialog() {
		return this.routeDialog != null && this.routeDialog.isShowing() ? this.routeDialog : null;
	}

	/**
	 * Acts only for the activity from the last showRouteDialog call. It clears that activity, then
	 * cancels and drops the RouteTask so the task does not keep running for a detached screen.
	 */
	public final void detachActivity(final BaseActivity activity) {
		if (activity == this.pendingActivity) {
			this.pendingActivity = null;
			if (this.routeTask != null) {
				this.routeTask.cancel(true);
				this.routeTask = null;
			}
		}
	}
}
