package se.pridatra.android.client.util.config;

/**
 * Flags for how the screens use the device's window: every supported device (API 21 and up) has
 * the native action bar with a home button and the dialog themes.
 */
public final class DeviceConfig {
	/** When true the route overview keeps its title bar instead of hiding it. */
	public static boolean keepTitleBar = false;
	/** Whether the action bar's home icon works as a button. */
	public static boolean homeButtonEnabled = true;
	/** Whether dialogs are built with R.style.AppDialogTheme. */
	public static boolean useDialogTheme = true;

	private DeviceConfig() {
	}
}
