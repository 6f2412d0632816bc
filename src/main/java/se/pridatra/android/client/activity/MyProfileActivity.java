package se.pridatra.android.client.activity;

import android.os.Bundle;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

/**
 * The user's profile screen, opened from the setup wizard's completion screen; it shows its title.
 */
public class MyProfileActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.MYPROFILE_TITLE);
	}
}
