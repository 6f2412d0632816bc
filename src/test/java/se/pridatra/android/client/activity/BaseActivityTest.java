package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.util.TypedResult;
import se.pridatra.util.Util;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	public static class Screen extends BaseActivity {
	}

	private static String shownMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void firstButtonIsPositiveAndSecondNegative() {
		final int[] clicked = new int[1];
		DialogInterface.OnClickListener second = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clicked[0] = which;
			}
		};
		BaseActivity screen = Robolectric.buildActivity(Screen.class).setup().get();
		AlertDialog dialog = screen.createDialog(null, "Stop?", android.R.string.no, null, android.R.string.yes, second);
		dialog.show();
		assertEquals(screen.getString(android.R.string.no), dialog.getButton(DialogInterface.BUTTON1).getText().toString());
		dialog.getButton(DialogInterface.BUTTON2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON2, clicked[0]);
	}

	@Test
	public void readinessNeedsCompletedSetupUnlessTheWizardAsks() {
		BaseActivity screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertFalse(screen.checkRequirements(true));
		assertTrue(screen.checkRequirements(false));
		PreferenceStore.getInstance(screen).setSetupComplete(true);
		assertTrue(screen.checkRequirements(true));
	}

	@Test
	public void failuresShowTheTextForTheirErrorCode() {
		BaseActivity screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.handleResult(null, -1, (byte) -15, null);
		assertEquals(Util.getErrorMessage((byte) -15, null), shownMessage());
		screen.onTaskFailed(null, 0, (byte) -12, null);
		assertEquals(Util.getErrorMessage((byte) -12, null), shownMessage());
	}

	@Test
	public void promptGoesToTheResumedScreenOnly() {
		ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
		ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
		first.pause();
		BaseActivity.mainHandler.obtainMessage(9, new TypedResult("Go ad-free", 0)).sendToTarget();
		assertEquals("Go ad-free", shownMessage());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(second.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
		ShadowAlertDialog.reset();
		second.pause();
		BaseActivity.mainHandler.obtainMessage(9, new TypedResult("Again", 0)).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
