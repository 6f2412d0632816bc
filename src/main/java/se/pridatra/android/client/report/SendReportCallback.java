package se.pridatra.android.client.report;

import android.widget.Toast;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.model.Report;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.guidance.service.DestinationListener;

/**
 * The answer to a sent report: thanks the user, or, when the server refused it, keeps the report
 * to be sent later.
 */
final class SendReportCallback implements DestinationListener {
	private final ReportComponent component;
	private final Report report;

	SendReportCallback(final ReportComponent component, final Report report) {
		this.component = component;
		this.report = report;
	}

	@Override
	public void onEvent(final ConsumeRequest request, final int event, final Object data) {
		Toast.makeText(component.activity, R.string.REPORT_SENT, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onTaskFailed(final ConsumeRequest request, final int responseCode, final byte errorCode,
			final Object errorDetails) {
		new SaveReportTask(component, true).execute(new Report[] { report });
	}
}
