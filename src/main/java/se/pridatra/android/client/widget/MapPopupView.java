package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The popup over the map, with the icon of the list it shows (the child R.id.listIcon).
 */
public class MapPopupView extends LinearLayout {
	public MapPopupView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
