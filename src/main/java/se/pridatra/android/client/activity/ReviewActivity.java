/*
 * Fills a rating bar and a count line from the destination's review, or hides the bar and shows
 * the no-reviews text when getReview returns null. When the intent's destination can't be read,
 * only the layout is set.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.appstore.TWisepilot.R;

import se.pridatra.guidance.model.Destination;
import se.pridatra.guidance.model.Review;

/**
 * Shows a destination's review: its rating in stars and how many reviews it comes from, or that
 * there are none.
 */
public class ReviewActivity extends BaseActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		final Destination destination = getIntentDestination();
		if (destination == null) {
			return;
		}
		setTitle(destination.getName());
		final Review review = destination.getReview();
		final RatingBar ratingBar = (RatingBar) findViewById(R.id.reviewRatingBar);
		final TextView countText = (TextView) findViewById(R.id.reviewCount);
		if (review != null) {
			// The star count comes from the review before the rating is set; the count line takes
			// the review's own text.
			ratingBar.setNumStars(review.getStars());
			ratingBar.setRating(review.getRating());
			countText.setText(review.getCountText());
		} else {
			ratingBar.setVisibility(View.GONE);
			countText.setText(R.string.REVIEW_NO_REVIEWS);
		}
	}
}
