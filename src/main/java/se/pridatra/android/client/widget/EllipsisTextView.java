package se.pridatra.android.client.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view (set to ellipsize) that tells its listener, after each layout, when its text starts
 * or stops being cut short with an ellipsis.
 */
public class EllipsisTextView extends TextView {
	private EllipsisListener listener;
	private boolean ellipsized;

	public EllipsisTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/** A new listener is told at the next layout if the text is cut short. */
	public void setEllipsisListener(final EllipsisListener listener) {
		this.listener = listener;
		ellipsized = false;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final Layout layout = getLayout();
		if (listener == null || layout == null || layout.getLineCount() == 0) {
			return;
		}
		final boolean cut = layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
		if (cut != ellipsized) {
			ellipsized = cut;
			listener.onEllipsisChanged(cut);
		}
	}
}
