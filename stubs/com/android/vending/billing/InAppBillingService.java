package com.android.vending.billing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.util.Base64;

/**
 * Stand-in for Google Play's in-app billing service (IInAppBillingService, bound through the Play
 * Store app). The user has paid for nothing: it holds no purchases until a test adds one with
 * addPurchase; consuming a purchase removes it. Responses use Play's codes (0 ok, 8 not owned).
 */
public final class InAppBillingService {
	public static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Owned purchases by token: { purchase data, signature }. */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static int orders = 0;
	private static int connections = 0;

	/** For tests only: the user buys productId. Returns the purchase token. */
	public static synchronized String addPurchase(final String productId) {
		++orders;
		final String token = "token." + orders + "." + productId;
		final String data = "{\"orderId\":\"GPA." + orders + "\",\"productId\":\"" + productId
				+ "\",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
		owned.put(token, new String[] { data, sign(data) });
		return token;
	}

	/** The owned, unconsumed purchases, each { purchase data, signature }. */
	public static synchronized List<String[]> getPurchases() {
		return new ArrayList<String[]>(owned.values());
	}

	public static synchronized int consumePurchase(final String token) {
		return owned.remove(token) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	public static synchronized void bind() {
		++connections;
	}

	public static synchronized void unbind() {
		--connections;
	}

	public static synchronized boolean isBound() {
		return connections > 0;
	}

	/** Play signs the purchase data; here the signature is a digest of it. */
	private static String sign(final String data) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data.getBytes()),
					Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
