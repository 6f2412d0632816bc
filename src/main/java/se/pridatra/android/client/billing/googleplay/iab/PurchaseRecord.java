package se.pridatra.android.client.billing.googleplay.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: its data (JSON) and signature, with the product id and
 * purchase token read from the data.
 */
public final class PurchaseRecord {
	private final String purchaseData;
	private final String signature;
	final String productId;
	final String token;

	PurchaseRecord(final String purchaseData, final String signature) throws JSONException {
		this.purchaseData = purchaseData;
		this.signature = signature;
		final JSONObject json = new JSONObject(purchaseData);
		productId = json.getString("productId");
		token = json.getString("purchaseToken");
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public String getSignature() {
		return signature;
	}
}
