package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the Google Cloud Messaging client library's registrar (obfuscated as a_2), of which
 * only c, its clean-up when a screen is destroyed, is called. The stand-in registers no receiver,
 * so there is nothing to clean up.
 */
public final class a_2 {
	private a_2() {
	}

	public static void c(final Context context) {
	}
}
