/*
 * Reads the destination from the intent and shows which place the search is near. The search
 * button packs the typed query and that destination into a LocalSearchRequest. The search results
 * screen then runs that request through an AsyncSearchManager.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.guidance.model.AsyncSearchManager;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.LocalSearchRequest;

/**
 * Searches places near a destination: the user types what to look for, and the search results
 * screen lists the matches around the destination.
 */
public class FindPlacesActivity extends BaseActivity {
	private Destination destination;
	private EditText queryText;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_places);
		setTitle(R.string.BUTTON_FIND_NEARBY);
		destination = getIntentDestination();
		// getIntentDestination has already finished the screen when the extra can't be read.
		// Returning here leaves the query field and button unset, so search is never reached with
		// a null destination.
		if (destination == null) {
			return;
		}
		((TextView) findViewById(R.id.findPlacesNear)).setText(getString(R.string.FINDPLACES_NEAR,
				destination.getName()));
		queryText = (EditText) findViewById(R.id.findPlacesText);
		findViewById(R.id.findPlacesSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				search(queryText.getText().toString());
			}
		});
	}

	/** Opens the search results screen for places matching query around the destination. */
	void search(final String query) {
		// The description is built once and used twice: for the search manager and as the results
		// screen's description. The query goes in as typed, with no check, so an empty one is
		// passed on.
		final String description = getString(R.string.FINDPLACES_DESCRIPTION, query, destination.getName());
		final Intent intent = IntentUtil.createIntent(this, DestinationSelectActivity.class);
		DestinationSelectActivity.startWithSearchManager(intent, new AsyncSearchManager(null, description, true),
				new LocalSearchRequest(query, destination), getString(R.string.BUTTON_FIND_NEARBY), description, null);
		startActivity(intent);
	}
}
