package se.pridatra.android.client.billing.googleplay.iab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

/**
 * The app's wrapper around Google Play billing: connects to the billing service, reads the
 * owned purchases and consumes them. Each call answers its listener later, on the main thread.
 */
public final class BillingHelper {
	/** Response code for purchase data that cannot be read. */
	private static final int RESULT_BAD_RESPONSE = -1002;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean bound = false;

	/** The context is what Play's service is bound from; its stand-in is reached directly. */
	public BillingHelper(final Context context) {
	}

	/** Connects to the billing service. */
	public void startSetup(final SetupListener listener) {
		handler.post(new Runnable() {
			public void run() {
				InAppBillingService.bind();
				bound = true;
				listener.onSetupFinished(new BillingResult(InAppBillingService.RESULT_OK,
						"Setup successful."));
			}
		});
	}

	/**
	 * Reads the owned purchases. The service keeps no product details, so querySkuDetails and
	 * moreSkus (extra products to describe) add nothing to the inventory.
	 */
	public void queryInventory(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryListener listener) {
		handler.post(new Runnable() {
			public void run() {
				final PurchaseInventory inventory = new PurchaseInventory();
				try {
					for (String[] purchase : InAppBillingService.getPurchases()) {
						final PurchaseRecord record = new PurchaseRecord(purchase[0], purchase[1]);
						inventory.purchases.put(record.productId, record);
					}
				} catch (JSONException e) {
					listener.onQueryFinished(new BillingResult(RESULT_BAD_RESPONSE,
							"Bad purchase data: " + e.getMessage()), null);
					return;
				}
				listener.onQueryFinished(new BillingResult(InAppBillingService.RESULT_OK,
						"Inventory refresh successful."), inventory);
			}
		});
	}

	/** Consumes each purchase; the results follow the order of the list. */
	public void consume(final List<PurchaseRecord> purchases, final ConsumeListener listener) {
		handler.post(new Runnable() {
			public void run() {
				final List<BillingResult> results = new ArrayList<BillingResult>();
				for (PurchaseRecord purchase : purchases) {
					final int response = InAppBillingService.consumePurchase(purchase.token);
					results.add(new BillingResult(response,
							(response == InAppBillingService.RESULT_OK ? "Consumed " : "Not owned: ")
									+ purchase.productId));
				}
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/** Disconnects from the billing service. */
	public void dispose() {
		if (bound) {
			bound = false;
			InAppBillingService.unbind();
		}
	}
}
