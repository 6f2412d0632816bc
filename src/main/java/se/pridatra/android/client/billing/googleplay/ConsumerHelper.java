/*
 * Consumes every owned Google Play in-app purchase and then reports the consumed purchases to the
 * server. Control moves in one chain of callbacks. startSetup leads to onSetupFinished, which
 * queries the inventory. onQueryFinished consumes what was found, and onConsumeMultiFinished sends
 * the purchase data and signatures through CommData. onDataDelivered or onRequestFailed ends the
 * run. Each branch that ends the chain disposes the BillingHelper. The last setup time is static,
 * so it is shared by all instances.
 */
package se.pridatra.android.client.billing.googleplay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import se.pridatra.core.comm.AppController;
import se.pridatra.core.comm.CommData;
import se.pridatra.core.comm.CommListener;
import se.pridatra.android.client.billing.googleplay.iab.BillingHelper;
import se.pridatra.android.client.billing.googleplay.iab.BillingResult;
import se.pridatra.android.client.billing.googleplay.iab.ConsumeListener;
import se.pridatra.android.client.billing.googleplay.iab.PurchaseInventory;
import se.pridatra.android.client.billing.googleplay.iab.PurchaseRecord;
import se.pridatra.android.client.billing.googleplay.iab.QueryListener;
import se.pridatra.android.client.billing.googleplay.iab.SetupListener;
import se.pridatra.android.client.debug.DebugSettings;

/**
 * Helper class used to consume purchased items / products
 * 
 */

public final class ConsumerHelper implements CommListener, SetupListener, QueryListener,
		ConsumeListener {
	private final static String LOGTAG = "ConsumerHelper";
	/**
	 * Created per instance and disposed at the end of each chain, so an instance runs the flow at
	 * most once.
	 */
	private BillingHelper helper;
	Context context;

	/**
	 * While this is null, onDataDelivered shows its own toast with the server result.
	 */
	private ConsumerCallback listener;
	/**
	 * Bound to the Looper of the thread that constructs this object, so that thread must have one;
	 * toasts posted here run on it.
	 */
	private final Handler handler = new Handler();

	/** Time when setup was last initiated in milliseconds */
	private static long lastSetupTime = -1;
	/** True if the setup process has been started */
	private boolean setupStarted = false;

	/**
	 * Elapsed time is compared against 3,600,000 ms (one hour). For example, a setup started at
	 * time t is stale from t + 3,600,001 on, or at once if no instance has started one.
	 */
	public static boolean isSetupStale() {
		return (lastSetupTime == -1)
				|| (System.currentTimeMillis() - lastSetupTime > 1000 * 60 * 60);
	}

	public ConsumerHelper(final Context ctx, final ConsumerCallback callback) {
		context = ctx;
		listener = null;
		// The listener starts null, and no billing work happens until startSetup is called.
		helper = new BillingHelper(context);
	}

	public final void startSetup() {
		// Later calls on the same instance do nothing, because setupStarted is never reset.
		if (!setupStarted) {
			setupStarted = true;
			// Recorded for isSetupStale before the asynchronous setup begins.
			lastSetupTime = System.currentTimeMillis();
			helper.startSetup(this);
		}
	}

	@Override
	public final void onSetupFinished(final BillingResult result) {
		logDebug("Iab Setup ready");
		if (result.isSuccess()) {
			logDebug("Iab setup successful");
			// The result arrives in onQueryFinished.
			helper.queryInventory(true, null, this);
		} else {
			notifyUser(result.getMessage());
			logWarning("Iab Setup failed " + result.getMessage());
			// Setup failed, so no further callbacks will come and the helper is released here.
			helper.dispose();
		}
	}

	@Override
	public final void onQueryFinished(final BillingResult result,
			final PurchaseInventory inventory) {
		logDebug("Query ready");
		if (result.isSuccess()) {
			logDebug("Query successful, nof purchases = "
					+ (inventory != null && inventory.purchases != null ? inventory.purchases
							.size() : "N/A"));
			// check if we have any unconsumed items
			if (inventory != null && !inventory.purchases.isEmpty()) {
				final List<PurchaseRecord> list = new ArrayList<PurchaseRecord>();
				// The purchase map values are copied into a list for consume; per-item results
				// come back in onConsumeMultiFinished.
				list.addAll(inventory.purchases.values());
				helper.consume(list, this);
			} else {
				// no unconsumed purchases found
				AppController.getInstance().refresh(true, false);
				notifyUser("No items to consume");
				helper.dispose();
			}
		} else {
			AppController.getInstance().refresh(true, false);
			notifyUser(result.getMessage());
			logWarning("Query failed: " + result.getMessage());
			helper.dispose();
		}
	}

	@Override
	public final void onConsumeMultiFinished(final List<PurchaseRecord> purchaseList,
			final List<BillingResult> results) {
		logDebug("ConsumeMultiFinished purchases size: "
				+ purchaseList.size() + " results size: " + results.size());
		// The two vectors are filled in step, so index k of the purchase data matches index k of
		// the signatures.
		final Vector<String> consumedPurchases = new Vector<String>();
		final Vector<String> signature = new Vector<String>();

		for (int i = 0, length = purchaseList.size(); i < length; ++i) {
			// Results are read by the same index as purchaseList, so they must be in the same
			// order. If three purchases are passed and the second fails, the vectors hold entries
			// 0 and 2.
			if (results.get(i).isSuccess()) {
				consumedPurchases.addElement(purchaseList.get(i).getPurchaseData());
				signature.addElement(purchaseList.get(i).getSignature());
			} else {
				logWarning("ConsumeMultiFinished purchase: " + i
						+ " failed with message: " + results.get(i).getMessage());
			}
		}
		logDebug("ConsumeMultiFinished content size: "
				+ consumedPurchases.size());
		if (consumedPurchases.size() > 0) {
			// The helper stays open until the server answers through onDataDelivered or
			// onRequestFailed.
			CommData.sendConsumption(this, consumedPurchases,
					signature);
		} else {
			notifyUser("No unconsumed products found.");
			helper.dispose();
		}
	}

	@Override
	public final void onRequestFailed(final CommData commData, final int opcode,
			final byte ex, final Object response) {
		logWarning("Consumption request failed " + ex);
		notifyUser("Failed to contact server. Please try again later");
		helper.dispose();
	}

	@SuppressWarnings({ "null", "unused" })
	@Override
	public final void onDataDelivered(final CommData commData, final int opcode,
			final Object response) {
		logDebug("Consumption data delivered");
		// The response is read as an Object array: index 0 is a Boolean success flag, index 1 the
		// message, and index 4 an Integer code. Other opcodes skip straight to dispose.
		if (opcode == 74 || opcode == 75) {
			final Object[] responseList = (Object[]) response;
			Map<String, String> params;
			params = new HashMap<String, String>();
			params.put("type", "Android Market");
			final Context ctx = context;
			final boolean booleanValue = ((Boolean) responseList[0])
					.booleanValue();
			final int intValue = ((Integer) responseList[4]).intValue();
			logDebug("Consumption successful? " + booleanValue);
			// A conversion is reported only on success and only for codes 402, 401 or 403, each
			// with its own label and value; any other code reports nothing.
			if (booleanValue && intValue == 402) {
				AdWordsConversionReporter.reportWithConversionId(
						context, "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_1", "12.70",
						true);
			} else if (booleanValue && intValue == 401) {
				AdWordsConversionReporter.reportWithConversionId(
						context, "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_2", "7.00",
						true);
			} else if (booleanValue && intValue == 403) {
				AdWordsConversionReporter.reportWithConversionId(
						context, "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_3", "72.00",
						true);
			}
			final String message = (String) responseList[1];
			AppController.getInstance().refresh(true, false);
			notifyUser(message);
			// let user know the result
			if (listener == null) {
				// booleanValue and message are final locals so the posted Runnable can read them.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (booleanValue) {
								Toast.makeText(context,
										"Purchased products have been added to your account.",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, message,
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							// A failure to show the toast is logged and not rethrown, so the
							// Handler thread keeps running.
							Log.e(LOGTAG, "Failed to show toast.", e);
						}
					}
				});
			}
		}
		// Runs for every opcode, including unhandled ones, and ends the chain.
		helper.dispose();
	}

	private static void logDebug(final String msg) {
		// Both log helpers stay silent unless DebugSettings.logEnabled is set; the toast failure
		// above logs regardless.
		if (DebugSettings.logEnabled) {
			Log.d(LOGTAG, msg);
		}
	}

	private static void logWarning(final String msg) {
		if (DebugSettings.logEnabled) {
			Log.w(LOGTAG, msg);
		}
	}

	private void notifyUser(final String body) {
		if (listener != null) {
			final ConsumerCallback callback = listener;
		}
	}
}
