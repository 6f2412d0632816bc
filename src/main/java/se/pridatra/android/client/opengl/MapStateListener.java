package se.pridatra.android.client.opengl;

/**
 * Told by a MapController about its map's state.
 */
public interface MapStateListener {
	/** The map has started up; may be called off the UI thread. */
	void onMapInitialized();
}
