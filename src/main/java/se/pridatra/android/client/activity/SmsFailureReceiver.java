package se.pridatra.android.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the "FAILED_SEND_SMS" broadcast while the setup wizard sends the activation SMS and shows
 * the wizard's SMS-failed screen.
 */
public class SmsFailureReceiver extends BroadcastReceiver {
	private final SetupActivity wizard;

	public SmsFailureReceiver(final SetupActivity wizard) {
		this.wizard = wizard;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		wizard.showSmsFailed();
	}
}
