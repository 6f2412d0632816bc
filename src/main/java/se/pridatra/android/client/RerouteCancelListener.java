package se.pridatra.android.client;

import android.content.DialogInterface;

import se.pridatra.guidance.service.ConsumeRequest;

/**
 * Cancelling the rerouting progress dialog cancels the reroute request, so its route never comes.
 */
final class RerouteCancelListener implements DialogInterface.OnCancelListener {
	final GuidanceDelegate delegate;
	final ConsumeRequest reroute;

	RerouteCancelListener(GuidanceDelegate delegate, ConsumeRequest reroute) {
		super();
		this.delegate = delegate;
		this.reroute = reroute;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// The cancelled dialog is gone; the delegate no longer holds it.
		delegate.progressDialog = null;
		reroute.cancel();
	}
}
