package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A button of a screen's bottom bar: one of a RadioGroup, checked while its view is shown.
 */
public class BottomBarButton extends RadioButton {
	public BottomBarButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
