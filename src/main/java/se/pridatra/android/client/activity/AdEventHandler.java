package se.pridatra.android.client.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import se.pridatra.guidance.core.App;

/**
 * Receives the events the search results screen's LocationUpdater sends: 2403, the ad button was
 * pressed. The ad itself is outside the app (the AdView stand-in loads none), so the press is
 * logged.
 */
final class AdEventHandler extends Handler {

    final Activity activity;

    AdEventHandler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 2403) {
            App.logger.log("Ad button pressed on " + activity.getTitle());
        }
    }
}
