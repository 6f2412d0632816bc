package se.pridatra.android.client.opengl;

import java.util.Vector;

import android.app.Activity;
import android.widget.ViewSwitcher;

import se.pridatra.android.client.view.MapScreen;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.guidance.AppContext;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.DestinationList;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Location;
import se.pridatra.guidance.model.edit.FavouriteEditTask;
import se.pridatra.guidance.model.route.Route;
import se.pridatra.guidance.model.traffic.DetourInfo;

/**
 * The state of a screen's map, which the renderer draws: its centre and zoom level, what it shows
 * (a destination, a route, a traffic message, a detour), whether it follows the position, overview
 * mode, and the popup over it. Showing something centres the map on it and stops following the
 * position.
 */
public class MapController {
	private static final int DEFAULT_ZOOM_LEVEL = 12;
	/** The map has started up; that happens once in the process. */
	private static boolean initialized;

	public final int minZoomLevel = 2;
	public final int maxZoomLevel = 18;
	/** The route shown, taken from the route state by showRoute. */
	public Route route;

	private final MapScreen screen;
	private MapStateListener listener;
	private MapPopupView popupView;
	private GeoPosition center;
	private int zoomLevel = DEFAULT_ZOOM_LEVEL;
	private Destination destination;
	private FavouriteEditTask trafficMessage;
	private DetourInfo detour;
	/** The view drawing this map, when create made it. */
	private GLSurfaceViewTouch view;
	private boolean followPosition = true;
	private boolean overviewMode;

	/** A map on the screen, centred on the current position and following it. */
	public MapController(final MapScreen screen) {
		this.screen = screen;
		center = AppContext.getInstance().gps.getLocation();
	}

	/**
	 * A map for a screen that shows it in place of a list: its view becomes the switcher's second
	 * child. It has no popup; followPosition tells whether it follows the current position.
	 */
	public static MapController create(final Activity activity, final ViewSwitcher switcher,
			final boolean followPosition) {
		final MapController controller = new MapController(new MapScreen() {
			public void hideRouteList() {
			}
		});
		controller.followPosition = followPosition;
		controller.view = new GLSurfaceViewTouch(activity, null);
		controller.view.setMapController(controller);
		switcher.addView(controller.view);
		return controller;
	}

	/**
	 * The map whose centre the screen sets and reads: its state is kept here, so it is this
	 * controller.
	 */
	public MapController getMapView() {
		return this;
	}

	/** The listener told about the map's state until the next pause. */
	public void setListener(final MapStateListener listener) {
		this.listener = listener;
	}

	/** The screen has gone to the background: its listener is told nothing more. */
	public void pause() {
		listener = null;
		if (view != null) {
			view.onPause();
		}
	}

	/** The screen is back in front: the map's view draws again and the map is brought up to date. */
	public void resume() {
		if (view != null) {
			view.onResume();
		}
		refresh();
	}

	/**
	 * Brings the map up to date: a map that follows the position is centred on it when it is
	 * known. The first refresh with a listener in the process completes the map's start-up, which
	 * that listener is told.
	 */
	public void refresh() {
		if (followPosition) {
			moveToPosition();
		}
		if (!initialized && listener != null) {
			initialized = true;
			listener.onMapInitialized();
		}
	}

	/** The map's size has changed; the popup, placed for the old size, is hidden unless keepPopup. */
	public void invalidateLayout(final boolean keepPopup) {
		if (!keepPopup) {
			screen.hideRouteList();
		}
	}

	/** Runs a task on the map's state. The renderer stand-in has no drawing thread, so it runs at once. */
	public void queueTask(final Runnable task) {
		task.run();
	}

	public void setPopupView(final MapPopupView popupView) {
		this.popupView = popupView;
	}

	public MapPopupView getPopupView() {
		return popupView;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void zoomIn() {
		zoomLevel = Math.min(zoomLevel + 1, maxZoomLevel);
	}

	public void zoomOut() {
		zoomLevel = Math.max(zoomLevel - 1, minZoomLevel);
	}

	/** Centres the map on the current position, when it is known; with follow it keeps following. */
	public void centerOnMyPosition(final boolean follow) {
		followPosition = follow;
		moveToPosition();
	}

	private void moveToPosition() {
		final Location position = AppContext.getInstance().gps.getLocation();
		if (position.isValid()) {
			center = position;
		}
	}

	public void setFollowPosition(final boolean follow) {
		followPosition = follow;
	}

	/** Auto zoom and the kind of map drawn are the renderer's own; its stand-in draws neither. */
	public void setAutoZoom(final boolean autoZoom) {
	}

	public void setMapMode(final int mode, final boolean refresh) {
	}

	public GeoPosition getCenter() {
		return center;
	}

	/** Centres the map on the position and stops following the current one. */
	public void setCenter(final GeoPosition position) {
		center = position;
		followPosition = false;
	}

	public void showDestination(final Destination destination) {
		this.destination = destination;
		setCenter(destination.position);
	}

	public Destination getDestination() {
		return destination;
	}

	/** Shows the destination as the current position. */
	public void showCurrentPosition(final Destination destination) {
		setCenter(destination.position);
	}

	public void showTrafficMessage(final FavouriteEditTask message) {
		trafficMessage = message;
		setCenter(message.getPosition());
	}

	public FavouriteEditTask getTrafficMessage() {
		return trafficMessage;
	}

	/** Shows the traffic messages along the guided route, centred on the one at position. */
	public void showTrafficOnRoute(final Vector routeData, final GeoPosition position) {
		setCenter(position);
	}

	public void showDetour(final DetourInfo detour) {
		this.detour = detour;
		setCenter(detour.position);
	}

	public DetourInfo getDetour() {
		return detour;
	}

	/** Shows the list's destinations (null shows none), centred on the middle of those with a position. */
	public void showDestinations(final DestinationList list) {
		final Vector shown = new Vector();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			shown.addElement(list.get(i));
		}
		centerOnMiddle(shown);
	}

	/** Shows the route state's current route, centred on the middle of its stops. */
	public void showRoute() {
		route = AppContext.getInstance().guidance.getRoute();
		if (route != null) {
			centerOnMiddle(route.getStops());
		}
	}

	/** Centres the map on the middle of the destinations that have a position, if any has. */
	private void centerOnMiddle(final Vector destinations) {
		float north = -90, south = 90, east = -180, west = 180;
		for (int i = 0; i < destinations.size(); i++) {
			final GeoPosition p = ((Destination) destinations.elementAt(i)).position;
			if (p != null) {
				north = Math.max(north, p.latitude);
				south = Math.min(south, p.latitude);
				east = Math.max(east, p.longitude);
				west = Math.min(west, p.longitude);
			}
		}
		if (north >= south) {
			setCenter(new GeoPosition((north + south) / 2, (east + west) / 2));
		}
	}

	/** The map shows a route to look at as a whole, without following the position. */
	public void enterOverviewMode() {
		overviewMode = true;
		followPosition = false;
	}

	public boolean isOverviewMode() {
		return overviewMode;
	}

	/**
	 * Clears what the map shows and hides the popup's list; the map follows the position again at
	 * the default zoom level.
	 */
	public void reset() {
		route = null;
		destination = null;
		trafficMessage = null;
		detour = null;
		overviewMode = false;
		followPosition = true;
		zoomLevel = DEFAULT_ZOOM_LEVEL;
		screen.hideRouteList();
		refresh();
	}
}
