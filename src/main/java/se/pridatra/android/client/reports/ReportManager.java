package se.pridatra.android.client.reports;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reports kept to be sent later, one entry each in the app's "reports" preferences.
 */
public final class ReportManager {
	private final SharedPreferences reports;

	private ReportManager(final Context context) {
		reports = context.getSharedPreferences("reports", Context.MODE_PRIVATE);
	}

	/** The reports of the given context's application; all of them share the one store. */
	public static ReportManager getInstance(final Context context) {
		return new ReportManager(context);
	}

	/** How many reports are kept. */
	public int getReportCount() {
		return reports.getAll().size();
	}
}
