package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Vector;

/**
 * Intent helpers: an intent for a screen, objects carried in an extra as serialised bytes, and the
 * screens waiting for the user's pick.
 */
public final class IntentUtil {
	/** The extra holding the ResultReceiver[] of the screens waiting for a picked destination. */
	private static final String RESULT_RECEIVERS = "se.pridatra.android.client.extra.resultReceivers";

	private IntentUtil() {
	}

	public static Intent createIntent(final Context context, final Class cls) {
		return new Intent(context, cls);
	}

	/** Puts the object, which must be Serializable, into the extra as its serialised bytes. */
	public static void putObject(final Intent intent, final String key, final Object object) throws IOException {
		final Bundle extras = new Bundle();
		BundleUtil.putObject(extras, key, object);
		intent.putExtras(extras);
	}

	/** The object putObject stored under the key, or null when the extra is missing. */
	public static <T> T getObject(final Intent intent, final String key, final Class<T> cls) throws IOException {
		final Bundle extras = intent.getExtras();
		return extras == null ? null : BundleUtil.getObject(extras, key, cls);
	}

	/** The receivers in the intent that wait for a destination of the class; none gives an empty array. */
	public static ResultReceiver[] getResultReceivers(final Intent intent, final Class cls) {
		final ResultReceiver[] all = (ResultReceiver[]) intent.getSerializableExtra(RESULT_RECEIVERS);
		final Vector found = new Vector();
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].accepts(cls)) {
				found.addElement(all[i]);
			}
		}
		final ResultReceiver[] result = new ResultReceiver[found.size()];
		found.copyInto(result);
		return result;
	}

	/** Closes the screen with RESULT_OK, back to the one that started it for the user's pick. */
	public static void returnToCaller(final Activity activity) {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
