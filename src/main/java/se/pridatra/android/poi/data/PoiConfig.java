package se.pridatra.android.poi.data;

/**
 * Whether the map shows points of interest. This build has no POI layer.
 */
public final class PoiConfig {
	private PoiConfig() {
	}

	public static boolean isEnabled() {
		return false;
	}
}
