package se.pridatra.android.client.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the screen tests share: a turn of the main looper, the dialog shown, a private field set. */
final class Screens {
	private Screens() {
	}

	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	/** The message dialog shown (not a progress dialog), once the server's answer has come. */
	static AlertDialog shownDialog() throws InterruptedException {
		for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++)
			settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Sets a field the app keeps private, as a fresh process or a restart has it. */
	static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
