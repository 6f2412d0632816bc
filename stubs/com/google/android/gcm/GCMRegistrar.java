package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the Google Cloud Messaging client library's registrar, of which only onDestroy, its
 * clean-up when a screen is destroyed, is called. The stand-in registers no receiver, so there is
 * nothing to clean up.
 */
public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	public static void onDestroy(final Context context) {
	}
}
