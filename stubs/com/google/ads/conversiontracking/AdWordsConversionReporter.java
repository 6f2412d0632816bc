package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Stand-in for Google's AdWords conversion-tracking reporter: nothing goes to the network, the
 * last reported conversion is only kept.
 */
public final class AdWordsConversionReporter {
	public static String lastConversionId;
	public static String lastLabel;
	public static String lastValue;
	public static boolean lastRepeatable;

	public static void reportWithConversionId(final Context context, final String conversionId,
			final String label, final String value, final boolean repeatable) {
		lastConversionId = conversionId;
		lastLabel = label;
		lastValue = value;
		lastRepeatable = repeatable;
	}
}
