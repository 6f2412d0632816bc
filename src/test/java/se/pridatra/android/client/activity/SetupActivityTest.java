/*
 * Runs SetupActivity through Robolectric. The wizard is started either from ShowMapActivity for a
 * user who has not finished setup, or at a chosen step given as a short "state" extra. waitFor
 * polls wizard.state while the background exchange moves the wizard on. The tests read the outcome
 * from the eulaText view, dialog messages and buttons. Where checked, setup stays incomplete,
 * because the answers are service unavailable, no network, or a failed SMS send.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.guidance.ClientSession;

/** The setup wizard with the server stand-in answering: it never completes setup for a new user. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// ClientSession is a shared singleton, so this flag is cleared before each test rather
		// than carried over from another test.
		ClientSession.getInstance().setupRequired = false;
	}

	private static SetupActivity start(final Intent intent) {
		return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
	}

	private SetupActivity startAt(final int state) {
		// The step is put as a short extra named "state", from which the wizard starts.
		return start(new Intent(app, SetupActivity.class).putExtra("state", (short) state));
	}

	private static void waitFor(final SetupActivity wizard, final int state) throws InterruptedException {
		// Waits up to 500 turns with 10 ms sleeps. The assertion then fails with both states shown
		// if the wizard never reached the expected one.
		for (int i = 0; i < 500 && wizard.state != state; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(state, wizard.state);
	}

	private static String text(final SetupActivity wizard) {
		return ((TextView) wizard.findViewById(R.id.eulaText)).getText().toString();
	}

	@Test
	public void newUserGoesFromMapScreenToWizardAndIsRefusedTheLicence() throws Exception {
		ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
		// This class never marks setup complete, so the map screen finishes itself and starts the
		// wizard.
		assertTrue(map.isFinishing());
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
		SetupActivity wizard = start(next);
		// State -1 is the error step, whose text is shown in the eulaText view.
		waitFor(wizard, -1);
		assertEquals(app.getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE), text(wizard));
		assertFalse(PreferenceStore.getInstance(app).isSetupComplete());
	}

	@Test
	public void withoutNetworkTheErrorScreenSaysSo() {
		// With no active network the wizard reaches -1 during setup, without any waiting.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SetupActivity wizard = start(new Intent(app, SetupActivity.class));
		assertEquals(-1, wizard.state);
		assertEquals(app.getString(R.string.INFO_NETWORK_COMMUNICATION_FAILURE), text(wizard));
	}

	@Test
	public void eulaAcceptedThenAccountRefusedEndsOnCompletionScreen() throws Exception {
		SetupActivity wizard = startAt(SetupActivity.STATE_EULA);
		// Starting at STATE_EULA, the wizard moves on to STATE_SEND_SMS with the checkbox and
		// continue button shown.
		waitFor(wizard, SetupActivity.STATE_SEND_SMS);
		Button cont = (Button) wizard.findViewById(R.id.continueButton);
		assertNotNull(wizard.findViewById(R.id.eula_check));
		// Continue is enabled only while the box is ticked, so ticking it twice leaves continue
		// disabled again.
		assertFalse(cont.isEnabled());
		wizard.findViewById(R.id.eula_check).performClick();
		assertTrue(cont.isEnabled());
		wizard.findViewById(R.id.eula_check).performClick();
		assertFalse(cont.isEnabled());
		wizard.findViewById(R.id.readButton).performClick();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("End User License Agreement for Navigator."));
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		wizard.findViewById(R.id.eula_check).performClick();
		cont.performClick();
		// Continue switches to STATE_ACCOUNT_CHECK synchronously. The refusal then moves the
		// wizard to STATE_COMPLETE.
		assertEquals(SetupActivity.STATE_ACCOUNT_CHECK, wizard.state);
		waitFor(wizard, SetupActivity.STATE_COMPLETE);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(app.getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE), shadowOf(refused).getMessage().toString());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the refusal is dismissed, refreshView must not build a new dialog, so the latest
		// dialog is still the refused one.
		wizard.refreshView();
		assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(PreferenceStore.getInstance(app).isSetupComplete());

		wizard.findViewById(R.id.doneButton).performClick();
		Intent next = shadowOf(wizard).getNextStartedActivity();
		// The done button's intent opens a map screen that sends the user back to setup, since
		// setup is still incomplete.
		ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class, next).setup().get();
		assertEquals(SetupActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eulaStepASecondTimeGoesStraightToTheAccountCheck() throws Exception {
		SetupActivity wizard = startAt(SetupActivity.STATE_EULA);
		waitFor(wizard, SetupActivity.STATE_SEND_SMS);
		wizard.findViewById(R.id.eula_check).performClick();
		wizard.findViewById(R.id.continueButton).performClick();
		waitFor(wizard, SetupActivity.STATE_COMPLETE);

		wizard = startAt(SetupActivity.STATE_EULA);
		// On a second start at STATE_EULA the wizard reaches STATE_COMPLETE with no clicks.
		waitFor(wizard, SetupActivity.STATE_COMPLETE);
		assertEquals(app.getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(PreferenceStore.getInstance(app).isSetupComplete());
	}

	@Test
	public void activationSmsGoesToTheConfiguredNumberAndAFailedSendIsShown() throws Exception {
		SetupActivity wizard = startAt(SetupActivity.STATE_READ_ACTIVATION_DATA);
		wizard.findViewById(R.id.continueButton).performClick();
		assertEquals(SetupActivity.STATE_WAIT_FOR_SMS, wizard.state);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("72000", sms.getDestinationAddress());
		Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
		// Replays the intent saved in the SMS's sent PendingIntent with a generic failure result,
		// as the platform reports a failed send. This moves the wizard to STATE_SEND_SMS_FAILED.
		app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		waitFor(wizard, SetupActivity.STATE_SEND_SMS_FAILED);
		assertEquals(app.getString(R.string.GENERAL_FAILED_TO_SEND_SMS), text(wizard));
	}

	@Test
	public void backAsksBeforeLeavingAndExitCloses() {
		SetupActivity wizard = startAt(SetupActivity.STATE_READ_ACTIVATION_DATA);
		wizard.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.INFO_DO_YOU_WISH_TO_EXIT), shadowOf(ask).getMessage().toString());
		assertFalse(wizard.isFinishing());
		// The negative button of the exit question is the one that closes the wizard.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void anErrorTextOutlivesRotation() {
		ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class,
				new Intent(app, SetupActivity.class).putExtra("state", SetupActivity.STATE_READ_ACTIVATION_DATA)).setup();
		c.get().showError("No such account");
		shadowOf(Looper.getMainLooper()).idle();
		// recreate builds a new activity instance, which still shows the error text set before the
		// recreation.
		assertEquals("No such account", text(c.recreate().get()));
	}
}
