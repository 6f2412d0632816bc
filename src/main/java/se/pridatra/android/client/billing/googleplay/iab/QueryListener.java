package se.pridatra.android.client.billing.googleplay.iab;

/**
 * Told on the main thread when BillingHelper.queryInventory has finished; the inventory is null
 * when the query failed.
 */
public interface QueryListener {
	void onQueryFinished(BillingResult result, PurchaseInventory inventory);
}
