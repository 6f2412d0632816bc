package se.pridatra.android.client.activity;

import android.os.Bundle;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

/**
 * Stand-in for the account service's profile sign-up, opened from the setup wizard's completion
 * screen: the server stand-in refuses account requests, so it shows only its title.
 */
public class MyProfileActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.MYPROFILE_TITLE);
	}
}
