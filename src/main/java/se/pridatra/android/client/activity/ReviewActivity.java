package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.android.client.util.IntentUtil;
import se.pridatra.guidance.core.App;
import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.Review;

/**
 * Shows a destination's review: its rating in stars and how many reviews it comes from, or that
 * there are none.
 */
public class ReviewActivity extends BaseActivity {
	private static final String KEY_DESTINATION = "se.pridatra.android.client.review.destination";

	/** Puts the destination whose review the started screen shows. */
	public static void putDestination(final Intent intent, final Destination destination) {
		try {
			IntentUtil.putObject(intent, KEY_DESTINATION, destination);
		} catch (IOException e) {
			App.Log2.error("Failed to put Destination in intent", e);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		final Destination destination;
		try {
			destination = IntentUtil.getObject(getIntent(), KEY_DESTINATION, Destination.class);
		} catch (IOException e) {
			App.Log2.error("Failed to get Destination from intent", e);
			finish();
			return;
		}
		setTitle(destination.getName());
		final Review review = destination.getReview();
		final RatingBar ratingBar = (RatingBar) findViewById(R.id.reviewRatingBar);
		final TextView countText = (TextView) findViewById(R.id.reviewCount);
		if (review != null) {
			ratingBar.setNumStars(review.getStars());
			ratingBar.setRating(review.getRating());
			countText.setText(review.getCountText());
		} else {
			ratingBar.setVisibility(View.GONE);
			countText.setText(R.string.REVIEW_NO_REVIEWS);
		}
	}
}
