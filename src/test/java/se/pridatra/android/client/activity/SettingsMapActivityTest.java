/*
 * Checks that the map settings screen, opened from ShowMapActivity's layer button, stores the
 * traffic checkbox so that a session rebuilt from saved settings still has it ticked. newSession
 * clears ClientSession's private static instance by reflection, so the next getInstance builds a
 * new one. setUp and tearDown both call it, so no test inherits another's session.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.core.PreferenceStore;
import se.pridatra.guidance.ClientSession;

/** The map settings screen as the map's Layers button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMapActivityTest {
	@Before
	public void setUp() throws Exception {
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setSetupComplete(true);
		newSession();
	}

	@After
	public void tearDown() throws Exception {
		newSession();
	}

	/** A session read back from the saved settings, as a restarted app has it. */
	private static void newSession() throws Exception {
		// The target is null because the field is static.
		Screens.set(null, ClientSession.class, "instance", null);
	}

	@Test
	public void aTickedBoxIsKeptAfterARestart() throws Exception {
		ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
		map.findViewById(R.id.map_layer_button).performClick();
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(SettingsMapActivity.class.getName(), next.getComponent().getClassName());
		SettingsMapActivity settings = Robolectric.buildActivity(SettingsMapActivity.class, next).setup().get();
		CheckBox traffic = (CheckBox) settings.findViewById(R.id.settings_map_traffic);
		assertFalse(traffic.isChecked());
		// Ticking the box updates the live session at once, before the screen is left.
		traffic.performClick();
		assertTrue(ClientSession.getInstance().isTrafficEnabled());

		newSession();
		// The same intent is relaunched after the reset. Traffic shows ticked and public transport
		// unticked, read back from the saved settings.
		settings = Robolectric.buildActivity(SettingsMapActivity.class, next).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.settings_map_traffic)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.settings_map_public_transport)).isChecked());
		assertTrue(ClientSession.getInstance().isTrafficEnabled());
	}
}
