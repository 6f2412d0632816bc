package se.pridatra.android.client.billing.googleplay;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Handles tracking of nonces used for purchases
 */
public final class NonceTracker {
	/**
	 * Random number generator used to generate nonces.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * Set of issued but unvalidated nonces.
	 */
	private static HashSet<Long> issuedNonces = new HashSet<Long>();
	
	/**
	 * Generates and returns a new nonce.
	 */
	public static long generateNonce() {
		// Nonces are random 64-bit values held in a static, unsynchronized set that every caller
		// shares. A repeated value shares one entry, so removing it invalidates both.
		long nonce = random.nextLong();
		issuedNonces.add(nonce);
		return nonce;
	}
	
	/**
	 * Removes a nonce from the set of valid nonces.
	 */
	public static void removeNonce(long nonce) {
		issuedNonces.remove(nonce);
	}
	
	/**
	 * Checks if a nonce is valid or not.
	 */
	public static boolean isValidNonce(long nonce) {
		return issuedNonces.contains(nonce);
	}
}
