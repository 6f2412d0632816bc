/*
 * Checks how BaseActivity shows messages: a failed task's error text, and a prompt posted through
 * its shared main handler, which only a resumed screen displays.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.util.TypedResult;
import se.pridatra.util.Util;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * A bare subclass, so Robolectric has a concrete screen to build.
	 */
	public static class Screen extends BaseActivity {
	}

	private static String shownMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void failuresShowTheTextForTheirErrorCode() {
		BaseActivity screen = Robolectric.buildActivity(Screen.class).setup().get();
		// With no request and no detail, the dialog text must equal Util.getErrorMessage for the
		// same code.
		screen.onTaskFailed(null, 0, (byte) -12, null);
		assertEquals(Util.getErrorMessage((byte) -12, null), shownMessage());
	}

	@Test
	public void promptGoesToTheResumedScreenOnly() {
		ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
		ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
		first.pause();
		// Message 9 carries a TypedResult; with first paused only second is resumed, and the
		// dialog is built on it, as its wrapped context shows.
		BaseActivity.mainHandler.obtainMessage(9, new TypedResult("Go ad-free", 0)).sendToTarget();
		assertEquals("Go ad-free", shownMessage());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(second.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
		// Reset clears the latest dialog, so the null check below sees only what the next message
		// shows: with both screens paused, nothing.
		ShadowAlertDialog.reset();
		second.pause();
		BaseActivity.mainHandler.obtainMessage(9, new TypedResult("Again", 0)).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
