/*
 * Copies each stored favourite's name into an array adapter by index, from 0 to getCount() - 1,
 * and hands the adapter to the list. This happens once, in onCreate, so the list keeps the names
 * the store had then. An empty store leaves the list empty.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.model.FavouriteList;
import se.pridatra.guidance.service.DestinationStore;

/**
 * The favourites screen: the names of the stored favourites.
 */
public class FavouritesActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourites);
		initScreen("FavouritesActivity", R.string.FAVOURITES_TITLE);
		final FavouriteList favourites = DestinationStore.getFavourites();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (int i = 0; i < favourites.getCount(); i++) {
			adapter.add(favourites.get(i).getName());
		}
		((ListView) findViewById(R.id.favourites_list)).setAdapter(adapter);
	}
}
