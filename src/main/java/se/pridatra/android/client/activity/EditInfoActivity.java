package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.util.DestinationIdMap;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.service.DestinationStore;

/**
 * Edits a destination's name and saves it as a favourite. Started with the destination's
 * DestinationIdMap key as the int extra "Destination"; answers with result code 2, the saved
 * favourite's key as "Destination" and the text that tells it was saved as "SaveDialogMessage".
 */
public class EditInfoActivity extends BaseActivity {
	/** The result code of a saved favourite. */
	public static final int RESULT_SAVED = 2;

	private Destination destination;
	private EditText nameText;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_info);
		setTitle(R.string.BUTTON_EDIT_INFO);
		destination = (Destination) DestinationIdMap.get(getIntent().getIntExtra("Destination", -1));
		nameText = (EditText) findViewById(R.id.editInfoName);
		nameText.setText(destination.getName());
		findViewById(R.id.editInfoSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				save();
			}
		});
	}

	/**
	 * Stores a copy of the destination with the edited name as a favourite (in place of the stored
	 * destination with its id, if any) and answers with it.
	 */
	void save() {
		final Destination favourite = new Destination(destination, (byte) 4);
		favourite.name = nameText.getText().toString();
		final Vector favourites = new Vector();
		favourites.addElement(favourite);
		DestinationStore.getInstance().addAll(favourites);
		final Intent data = new Intent();
		data.putExtra("Destination", DestinationIdMap.put(favourite));
		data.putExtra("SaveDialogMessage", getString(R.string.EDITINFO_SAVED, favourite.getName()));
		setResult(RESULT_SAVED, data);
		finish();
	}
}
