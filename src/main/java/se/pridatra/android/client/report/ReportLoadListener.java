package se.pridatra.android.client.report;

/**
 * Hears that a ReportLoader has sent the reports kept for later.
 */
interface ReportLoadListener {
	/** count reports were sent; they are no longer kept. */
	void onReportsLoaded(int count);
}
