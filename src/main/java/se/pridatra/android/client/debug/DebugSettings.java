package se.pridatra.android.client.debug;

/**
 * Debug switches. Logging is off in a release build.
 */
public final class DebugSettings {
	public static boolean logEnabled = false;
}
