package se.pridatra.android.client.widget;

/**
 * Hears that a PridatraSlidingDrawer has closed.
 */
public interface OnDrawerCloseListener {
	void onDrawerClosed();
}
