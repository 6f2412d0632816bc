package se.pridatra.android.client.widget;

/**
 * Hears that a CountdownText has reached zero.
 */
public interface OnCountdownListener {
	void onCountdownEnd();
}
