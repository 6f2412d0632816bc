package se.pridatra.android.client.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a route waits for a position fix, for driving or walking.
 */
public class RouteProgressDialog extends ProgressDialog {
	private boolean walking;

	public RouteProgressDialog(final Context context) {
		super(context);
	}

	public RouteProgressDialog(final Context context, final int theme) {
		super(context, theme);
	}

	/** Whether the route waited for is a walking route. */
	public void setWalking(final boolean walking) {
		this.walking = walking;
	}

	public boolean isWalking() {
		return walking;
	}
}
