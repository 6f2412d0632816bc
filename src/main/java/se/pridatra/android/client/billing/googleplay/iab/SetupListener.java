package se.pridatra.android.client.billing.googleplay.iab;

/**
 * Told on the main thread when BillingHelper.startSetup has finished.
 */
public interface SetupListener {
	void onSetupFinished(BillingResult result);
}
