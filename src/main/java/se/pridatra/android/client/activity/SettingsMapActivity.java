package se.pridatra.android.client.activity;

import android.os.Bundle;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

/**
 * The map settings screen, opened by the map's layer button; it has no settings of its own yet.
 */
public class SettingsMapActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen("SettingsMapActivity", R.string.SETTINGSMAP_TITLE);
	}
}
