package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.ClientSession;

/**
 * The map settings screen, opened by the map's layer button: whether routes consider traffic and
 * whether the info screen offers public transport. A change is saved with the session's settings.
 */
public class SettingsMapActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_map);
		initScreen("SettingsMapActivity", R.string.SETTINGSMAP_TITLE);
		final ClientSession session = ClientSession.getInstance();
		final CheckBox traffic = (CheckBox) findViewById(R.id.settings_map_traffic);
		final CheckBox publicTransport = (CheckBox) findViewById(R.id.settings_map_public_transport);
		traffic.setChecked(session.traffic);
		publicTransport.setChecked(session.showPublicTransport);
		final CompoundButton.OnCheckedChangeListener save = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(final CompoundButton button, final boolean checked) {
				session.traffic = traffic.isChecked();
				session.showPublicTransport = publicTransport.isChecked();
				session.saveSettings();
			}
		};
		traffic.setOnCheckedChangeListener(save);
		publicTransport.setOnCheckedChangeListener(save);
	}
}
