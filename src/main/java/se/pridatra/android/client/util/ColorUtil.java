package se.pridatra.android.client.util;

/**
 * Colour conversion between Android and the server: Android colours are ARGB ints, the server
 * draws with plain 0xRRGGBB values.
 */
public final class ColorUtil {
	private ColorUtil() {
	}

	/** The server's colour for an Android colour: its red, green and blue, without alpha. */
	public static int toColor(final int argb) {
		return argb & 0xFFFFFF;
	}
}
