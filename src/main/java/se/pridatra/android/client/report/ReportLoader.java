package se.pridatra.android.client.report;

import java.util.Enumeration;
import java.util.Hashtable;

import android.content.Context;

import se.pridatra.android.client.reports.ReportManager;
import se.pridatra.guidance.model.Report;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;

/**
 * Uploads the reports ReportManager keeps for later: sends them all in one request and, once the
 * server has them, no longer keeps them. A refused request leaves them kept for the next load.
 */
final class ReportLoader implements DestinationListener {
	private final Context context;
	private ConsumeRequest request;
	private String[] keys;
	private ReportLoadListener listener;

	ReportLoader(final Context context) {
		this.context = context;
	}

	boolean isRunning() {
		return request != null;
	}

	/** Sends the kept reports, if there are any; listener (may be null) hears when they are sent. */
	void load(final ReportLoadListener listener) {
		final Hashtable kept = ReportManager.getInstance(context).getReports();
		if (kept.isEmpty())
			return;
		this.listener = listener;
		keys = new String[kept.size()];
		final Report[] reports = new Report[keys.length];
		int i = 0;
		for (Enumeration e = kept.keys(); e.hasMoreElements(); i++) {
			keys[i] = (String) e.nextElement();
			reports[i] = (Report) kept.get(keys[i]);
		}
		request = ConsumeRequest.send(reports, this);
	}

	void cancel() {
		request.cancel();
		request = null;
	}

	@Override
	public void onEvent(final ConsumeRequest request, final int event, final Object data) {
		this.request = null;
		for (int i = 0; i < keys.length; i++) {
			ReportManager.getInstance(context).remove(keys[i]);
		}
		if (listener != null)
			listener.onReportsLoaded(keys.length);
	}

	@Override
	public void onTaskFailed(final ConsumeRequest request, final int responseCode, final byte errorCode,
			final Object errorDetails) {
		this.request = null;
	}
}
