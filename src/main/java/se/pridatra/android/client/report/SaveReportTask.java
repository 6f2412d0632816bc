package se.pridatra.android.client.report;

import android.os.AsyncTask;
import android.widget.Toast;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.reports.ReportManager;
import se.pridatra.guidance.model.Report;

/**
 * Keeps reports with ReportManager to be sent later, off the main thread, and tells the user so:
 * that sending failed, when it did.
 */
final class SaveReportTask extends AsyncTask<Report, Void, Void> {
	private final ReportComponent component;
	private final boolean sendFailed;

	SaveReportTask(final ReportComponent component, final boolean sendFailed) {
		this.component = component;
		this.sendFailed = sendFailed;
	}

	@Override
	protected Void doInBackground(final Report... reports) {
		for (int i = 0; i < reports.length; i++) {
			ReportManager.getInstance(component.activity).save(reports[i]);
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		Toast.makeText(component.activity, sendFailed ? R.string.REPORT_SEND_FAILED_SAVED : R.string.REPORT_SAVED,
				Toast.LENGTH_SHORT).show();
	}
}
