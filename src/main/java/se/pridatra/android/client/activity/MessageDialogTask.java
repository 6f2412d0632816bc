/*
 * Runnable posted by the destination screen to show a popup with one OK button. It stores the
 * dialog in the activity's alertDialog field, where later result handling and onDestroy can
 * dismiss it. Pressing OK finishes the activity only when closeOnOk was set.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

/** Display a popup message. */
final class MessageDialogTask implements Runnable {

    final DestinationSelectActivity activity;
    final String message;
    final boolean closeOnOk;
    
    MessageDialogTask(DestinationSelectActivity activity, String message, boolean closeOnOk) {
        this.activity = activity;
        this.message = message;
        this.closeOnOk = closeOnOk;
    }

    @Override
    public final void run() {
        activity.alertDialog = activity.createDialog(null, message,
                R.string.BUTTON_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Close the activity when requested
                        if (closeOnOk) {
                            activity.finish();
                        }
                    }
                });
        activity.alertDialog.show();
    }
}
