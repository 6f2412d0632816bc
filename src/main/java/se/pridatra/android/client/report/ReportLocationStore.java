package se.pridatra.android.client.report;

import android.content.Context;
import android.content.SharedPreferences;

import se.pridatra.guidance.model.GeoPosition;

/**
 * Where and when the report drawer was last opened: the position reports made then are about,
 * and the time, which names their source. Kept in the app's "report_location" preferences.
 */
final class ReportLocationStore {
	private final SharedPreferences preferences;

	private ReportLocationStore(final Context context) {
		preferences = context.getSharedPreferences("report_location", Context.MODE_PRIVATE);
	}

	/** The store of the given context's application; all of them share it. */
	static ReportLocationStore getInstance(final Context context) {
		return new ReportLocationStore(context);
	}

	void setPosition(final GeoPosition position) {
		preferences.edit().putFloat("latitude", position.latitude).putFloat("longitude", position.longitude)
				.commit();
	}

	/** The position stored; 0,0 (none) before any. */
	GeoPosition getPosition() {
		return new GeoPosition(preferences.getFloat("latitude", 0), preferences.getFloat("longitude", 0));
	}

	void setSourceId(final long id) {
		preferences.edit().putLong("sourceId", id).commit();
	}

	long getSourceId() {
		return preferences.getLong("sourceId", 0);
	}
}
