package se.pridatra.android.client.view;

/**
 * A screen that shows a map, as its MapController sees it.
 */
public interface MapScreen {
	/** Hides the list shown in the map's popup. */
	void hideRouteList();
}
