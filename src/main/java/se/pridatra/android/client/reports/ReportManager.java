package se.pridatra.android.client.reports;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import se.pridatra.android.client.data.ReportSource;
import se.pridatra.guidance.model.GeoPosition;
import se.pridatra.guidance.model.Report;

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

	/** Keeps a report to be sent later: type, speed limit, category, position, source, then description. */
	public void save(final Report report) {
		final GeoPosition p = report.position;
		reports.edit().putString(Long.toString(System.nanoTime()), report.type + ";" + report.speedLimit + ";"
				+ report.category + ";" + p.latitude + ";" + p.longitude + ";" + report.source.guid + ";"
				+ report.description).commit();
	}

	/** The reports kept, by their keys. */
	public Hashtable getReports() {
		final Hashtable kept = new Hashtable();
		for (final Iterator i = reports.getAll().entrySet().iterator(); i.hasNext();) {
			final Map.Entry entry = (Map.Entry) i.next();
			final String[] fields = ((String) entry.getValue()).split(";", 7);
			final Report report = new Report(-1, Integer.parseInt(fields[0]));
			report.setSpeedLimit(Integer.parseInt(fields[1]));
			report.setCategory(Integer.parseInt(fields[2]));
			report.setPosition(new GeoPosition(Float.parseFloat(fields[3]), Float.parseFloat(fields[4])));
			report.setSource(new ReportSource(Long.parseLong(fields[5])));
			report.setDescription(fields[6]);
			kept.put(entry.getKey(), report);
		}
		return kept;
	}

	/** Forgets the report kept under key. */
	public void remove(final String key) {
		reports.edit().remove(key).commit();
	}
}
