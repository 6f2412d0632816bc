package se.pridatra.android.client.activity;

import android.os.Bundle;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

/**
 * The shop, where a licence for the services is bought; a plain screen with its title and text.
 */
public class ShopActivity extends BaseActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		initScreen(getClass().getSimpleName(), R.string.SHOP_TITLE);
	}
}
