package se.pridatra.android.client.widget;

/**
 * Hears that a PridatraSlidingDrawer has opened.
 */
public interface OnDrawerOpenListener {
	void onDrawerOpened();
}
