/*
 * Marker interface with no methods, passed to the ConsumerHelper constructor as a callback.
 */
package se.pridatra.android.client.billing.googleplay;

public interface ConsumerCallback {
}
