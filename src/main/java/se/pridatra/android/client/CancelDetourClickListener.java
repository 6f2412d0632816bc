/*
 * Handles the Cancel button of the detour progress dialog that GuidanceDelegate.showDetourDialog
 * builds. Like the cancel listener, it dismisses the shared progress dialog and then cancels the
 * pending route request.
 */
package se.pridatra.android.client;

import android.content.DialogInterface;

import se.pridatra.guidance.service.ConsumeRequest;

final class CancelDetourClickListener implements DialogInterface.OnClickListener
{
	final GuidanceDelegate delegate;
	final ConsumeRequest detour;

	CancelDetourClickListener(GuidanceDelegate delegate, ConsumeRequest detour) {
		super();
		this.delegate = delegate;
		this.detour = detour;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		if (delegate.progressDialog != null) {
			delegate.progressDialog.dismiss();
		}
		if (detour != null) {
			detour.cancel();
		}
	}
}
