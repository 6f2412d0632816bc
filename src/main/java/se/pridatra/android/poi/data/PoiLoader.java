package se.pridatra.android.poi.data;

import android.os.Handler;

/**
 * Loads the points of interest for the map, once per process.
 */
public final class PoiLoader {
	/** The message the handler given to start gets when loading is done. */
	private static final int LOADED = 1;

	private static final PoiLoader instance = new PoiLoader();
	private boolean started;

	public static PoiLoader getInstance() {
		return instance;
	}

	public boolean isStarted() {
		return started;
	}

	/** Starts loading; this build has no POI data to fetch (see PoiConfig), so it is done at once. */
	public void start(final Handler handler) {
		started = true;
		handler.sendEmptyMessage(LOADED);
	}
}
