package se.pridatra.android.client.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own stored flags (setup done, licence registered), kept in SharedPreferences.
 */
public final class PreferenceStore {
	private static final String FILE = "PreferenceStore";
	private final SharedPreferences preferences;

	private PreferenceStore(final Context context) {
		preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** The store of the given context's application; the flags are shared by all of them. */
	public static PreferenceStore getInstance(final Context context) {
		return new PreferenceStore(context);
	}

	public boolean isSetupComplete() {
		return preferences.getBoolean("setupComplete", false);
	}

	public void setSetupComplete(final boolean complete) {
		preferences.edit().putBoolean("setupComplete", complete).commit();
	}

	public void setLicenseRegistered(final boolean registered) {
		preferences.edit().putBoolean("licenseRegistered", registered).commit();
	}
}
