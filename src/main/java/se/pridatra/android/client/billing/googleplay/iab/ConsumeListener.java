package se.pridatra.android.client.billing.googleplay.iab;

import java.util.List;

/**
 * Told on the main thread when BillingHelper.consume has finished: results.get(i) is the outcome
 * for purchases.get(i).
 */
public interface ConsumeListener {
	void onConsumeMultiFinished(List<PurchaseRecord> purchases, List<BillingResult> results);
}
