/*
 * Runs when the detour progress dialog is cancelled. It dismisses the delegate's shared progress
 * dialog, if one is set, and cancels the route request the dialog was shown for, if any.
 */
package se.pridatra.android.client;

import android.content.DialogInterface;

import se.pridatra.guidance.service.ConsumeRequest;

final class CancelDetourCancelListener implements DialogInterface.OnCancelListener {
	final GuidanceDelegate delegate;
	final ConsumeRequest detour;

	CancelDetourCancelListener(GuidanceDelegate delegate, ConsumeRequest detour) {
		super();
		this.delegate = delegate;
		this.detour = detour;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (delegate.progressDialog != null) {
			delegate.progressDialog.dismiss();
		}
		if (detour != null) {
			detour.cancel();
		}
	}
}
