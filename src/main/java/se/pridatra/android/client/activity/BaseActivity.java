package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.actionbar.ActionBarHelper;
import se.pridatra.android.client.actionbar.ActionBarHelperCompat;
import se.pridatra.android.client.actionbar.ActionBarHelperHideable;
import se.pridatra.android.client.actionbar.ActionBarHelperNative;
import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.android.client.opengl.MapController;
import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.android.client.util.TypedResult;
import se.pridatra.android.client.util.config.DeviceConfig;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.guidance.ClientSession;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.SearchHistory;
import se.pridatra.guidance.service.ConsumeRequest;
import se.pridatra.util.Util;

/**
 * Base of the app's screens: the readiness check, dialogs and messages, the app-wide UI handler,
 * intent extras with the screen's mode, and the retained-object pair of the support library.
 */
public class BaseActivity extends Activity {
	/** The resumed screen, or the one preparing a request; app-wide messages go to it. */
	private static BaseActivity current;

	/**
	 * App-wide handler on the main thread. Message 5 dismisses GuidanceDelegate's route dialog.
	 * Message 9 carries a TypedResult whose object is a prompt
	 * text, shown in a one-button dialog on the current screen.
	 */
	public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 5:
				GuidanceDelegate.getInstance().dismissRouteDialog();
				break;
			case 9:
				if (current != null) {
					final TypedResult result = (TypedResult) msg.obj;
					current.createDialog(null, String.valueOf(result.object), R.string.BUTTON_OK, null).show();
				}
				break;
			default:
				break;
			}
		}
	};

	protected boolean destroyed;
	protected boolean isFixedLayout;
	protected boolean showAddButton;
	protected ActionBarHelper actionBarHelper;
	protected boolean restarting;
	protected boolean inBackground;
	protected ProgressDialog progressDialog;
	protected Destination selectedDestination;
	protected AlertDialog noConnectionDialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() == null) {
			actionBarHelper = new ActionBarHelperCompat();
		} else if (DeviceConfig.keepTitleBar) {
			actionBarHelper = new ActionBarHelperNative();
		} else {
			actionBarHelper = new ActionBarHelperHideable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (current == this) {
			current = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	/**
	 * Whether the screen may run: with setupRequired, only once setup is complete (the setup wizard
	 * itself passes false). Until then the screen starts the setup wizard and finishes.
	 */
	public boolean checkRequirements(final boolean setupRequired) {
		if (setupRequired && !PreferenceStore.getInstance(getApplicationContext()).isSetupComplete()) {
			startActivity(IntentUtil.createIntent(this, SetupActivity.class));
			finish();
			restarting = true;
			return false;
		}
		return true;
	}

	/** Makes this screen the one app-wide answers go to before it sends a request. */
	protected void prepareState() {
		current = this;
	}

	/** The screen app-wide answers go to, or null. */
	public static BaseActivity getCurrent() {
		return current;
	}

	/** Sets the screen up after its layout: logs its name and sets the title unless titleId is -1. */
	protected void initScreen(final String name, final int titleId) {
		App.logger.log("Screen " + name);
		if (titleId != -1) {
			setTitle(titleId);
		}
	}

	/** The object to keep across a configuration change, as in the support library; none by default. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public Object getLastCustomNonConfigurationInstance() {
		return getLastNonConfigurationInstance();
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/** A dialog with one button (the positive one), not shown yet. */
	public AlertDialog createDialog(final String title, final String message, final int buttonId,
			final DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(buttonId, listener).create();
	}

	/** A dialog whose first button is BUTTON1 (positive) and second BUTTON2 (negative). */
	public AlertDialog createDialog(final String title, final String message, final int button1Id,
			final DialogInterface.OnClickListener listener1, final int button2Id,
			final DialogInterface.OnClickListener listener2) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(button1Id, listener1).setNegativeButton(button2Id, listener2).create();
	}

	/** As the two-button dialog, with a third button as BUTTON3 (neutral). */
	public AlertDialog createChoiceDialog(final String title, final String message, final int button1Id,
			final DialogInterface.OnClickListener listener1, final int button2Id,
			final DialogInterface.OnClickListener listener2, final int button3Id,
			final DialogInterface.OnClickListener listener3) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(button1Id, listener1).setNegativeButton(button2Id, listener2)
				.setNeutralButton(button3Id, listener3).create();
	}

	/** A spinning progress dialog, not shown yet. */
	public ProgressDialog createProgressDialog(final String title, final String message) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		return dialog;
	}

	public static ProgressDialog showProgressDialog(final Context context, final CharSequence title,
			final CharSequence message, final boolean indeterminate, final boolean cancelable,
			final DialogInterface.OnCancelListener cancelListener) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
	}

	public static ProgressDialog showProgressDialog(final Context context, final CharSequence title,
			final CharSequence message) {
		return ProgressDialog.show(context, title, message);
	}

	/** Tells the user something in a dialog with an OK button. */
	public void showMessage(final String message) {
		createDialog(null, message, R.string.BUTTON_OK, null).show();
	}

	public void showMessage(final int messageId) {
		showMessage(getString(messageId));
	}

	/** Shows the message that an edited destination was saved. */
	public void showSaveDialog(final String message) {
		createDialog(getString(R.string.GENERAL_INFORMATION), message, R.string.BUTTON_OK, null).show();
	}

	/** Shows an error text; screens with their own error display override this. */
	protected void showError(final String message) {
		showMessage(message);
	}

	/** A request result; resultCode -1 is a failure whose error code and details are shown. */
	public void handleResult(final Intent data, final int resultCode, final byte errorCode, final Object errorDetails) {
		if (resultCode == -1) {
			showError(Util.getErrorMessage(errorCode, errorDetails));
		}
	}

	/** A failed request: shows the text for its error code. */
	public void onTaskFailed(final ConsumeRequest request, final int responseCode, final byte errorCode,
			final Object errorDetails) {
		showError(Util.getErrorMessage(errorCode, errorDetails));
	}

	/** The name of an intent extra or saved-state key of the app. */
	public static String extraName(final String name) {
		return "se.pridatra.android.client.extra." + name;
	}

	/** Sets the mode the started screen runs in. */
	public static void putMode(final Intent intent, final int mode) {
		intent.putExtra(extraName("mode"), mode);
	}

	/** The mode this screen was started in, 0 when none was put. */
	public int getMode() {
		return getIntent().getIntExtra(extraName("mode"), 0);
	}

	/** Puts the destination the started screen shows or searches around. */
	public static void putDestination(final Intent intent, final Destination destination) {
		try {
			IntentUtil.putObject(intent, extraName("destination"), destination);
		} catch (IOException e) {
			App.logger.error("Failed to put Destination in intent", e);
		}
	}

	/** The destination this screen was started with; null, and the screen finishes, if it can't be read. */
	protected Destination getIntentDestination() {
		try {
			return IntentUtil.getObject(getIntent(), extraName("destination"), Destination.class);
		} catch (IOException e) {
			App.logger.error("Failed to get Destination from intent", e);
			finish();
			return null;
		}
	}

	/** Shows or hides the screen's header line (the view R.id.screen_header, if the layout has it). */
	public void setHeaderVisible(final boolean visible) {
		final View header = findViewById(R.id.screen_header);
		if (header != null) {
			header.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/** The text of the screen's header line. */
	public void setSubtitle(final String subtitle) {
		final TextView header = (TextView) findViewById(R.id.screen_header);
		if (header != null) {
			header.setText(subtitle);
		}
	}

	/** Shows or hides the ad button (R.id.main_addIbtn); a licensed user never sees it. */
	public void setAddButtonVisible(final boolean visible) {
		final View button = findViewById(R.id.main_addIbtn);
		if (button != null) {
			button.setVisibility(visible && !ClientSession.getInstance().hasLicense() ? View.VISIBLE : View.GONE);
		}
	}

	/** Shows the ad button over a map unless the map is in overview mode or the user is licensed. */
	public void initAddButton(final MapController controller, final ImageButton button) {
		button.setVisibility(controller.isOverviewMode() || ClientSession.getInstance().hasLicense()
				? View.GONE : View.VISIBLE);
	}

	/** Whether the destination the user picked was handed on to a waiting caller; none is yet. */
	public boolean handleDestination(final Destination destination) {
		return false;
	}

	/** Makes the map the one this screen shows, with popup (null: none) as the view over it for a tapped item. */
	public void attachMapView(final MapController map, final MapPopupView popup) {
		map.setPopupView(popup);
	}

	/**
	 * Opens the one-line search for the query: it goes into the search history, and the search
	 * results screen lists the matching places after up to two matching favourites.
	 */
	@Override
	public void triggerSearch(final String query, final Bundle appSearchData) {
		SearchHistory.instance.add(query);
		final Intent intent = IntentUtil.createIntent(this, DestinationSelectActivity.class);
		DestinationSelectActivity.startWithOneLineSearch(intent, query, null);
		DestinationSelectActivity.markFavouritesSearch(intent);
		startActivity(intent);
	}

	public boolean isSquareScreen() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels == metrics.heightPixels;
	}

	// LocationCallback's calls, empty for a screen that has no use for them.

	public void showAds() {
	}

	public void hideAds() {
	}

	public void onLocationUpdate() {
	}

	public void onLocationError() {
	}
}
