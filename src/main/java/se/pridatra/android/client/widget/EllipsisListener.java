package se.pridatra.android.client.widget;

/**
 * Told by an EllipsisTextView when its text starts or stops being cut short.
 */
public interface EllipsisListener {
	void onEllipsisChanged(boolean isEllipsized);
}
