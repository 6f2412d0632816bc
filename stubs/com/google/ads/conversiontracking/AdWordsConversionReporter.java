package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Stand-in for Google's AdWords conversion-tracking reporter: nothing goes to the network, the
 * label of the last reported conversion is only kept.
 */
public final class AdWordsConversionReporter {
	public static String lastLabel;

	public static void reportWithConversionId(final Context context, final String conversionId,
			final String label, final String value, final boolean repeatable) {
		lastLabel = label;
	}
}
