package se.pridatra.android.client;

import android.content.Context;

import se.pridatra.guidance.AppContext;

/**
 * The app's start-up: builds AppContext once and gives the position provider the app's context.
 */
public class Application extends android.app.Application {
	/** When true the map screen does not start purchase consumption. */
	public static boolean skipBillingSetup = false;
	/** Whether the app takes push messages (GCM); it does not. */
	public static boolean gcmEnabled = false;
	/** When true the map screen never suggests buying a licence. */
	public static boolean purchaseSuggestionDisabled = false;
	/** When true the destination info screen does not offer to pin a favourite to the home screen. */
	public static boolean hideShortcut = false;
	/** When true the setup wizard checks the account by the device's serial number. */
	public static boolean useSerialNumber = false;
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		AppContext.getInstance().gps.setContext(this);
		AppContext.getInstance().guidance.setCallback(GuidanceDelegate.getInstance());
	}

	/**
	 * Prepares the map renderer's data on a device (not on an emulator). The renderer stand-in
	 * draws no map data, so there is nothing to prepare.
	 */
	public static void initMaps(final Context context) {
	}

	/** The application context, or null before start-up. */
	public static Context getContext() {
		return context;
	}
}
