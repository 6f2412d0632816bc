/*
 * Reports whether the device has a connected network by asking the system connectivity service
 * through the application's context.
 */
package se.pridatra.android.client.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import se.pridatra.android.client.Application;

/**
 * The device's network state.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	/** Whether the device has a connected network. */
	public static boolean isConnected() {
		final ConnectivityManager cm = (ConnectivityManager) Application.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		// A null from getActiveNetworkInfo means no active network, which counts as not connected.
		return info != null && info.isConnected();
	}
}
