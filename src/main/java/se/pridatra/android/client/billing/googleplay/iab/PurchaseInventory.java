package se.pridatra.android.client.billing.googleplay.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's owned, unconsumed purchases, by product id.
 */
public final class PurchaseInventory {
	public final Map<String, PurchaseRecord> purchases = new HashMap<String, PurchaseRecord>();
}
