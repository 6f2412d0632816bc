package se.pridatra.android.client.util;

import se.pridatra.guidance.model.Destination;

/**
 * The subject and text of a message that shares a destination with someone.
 */
public final class ShareText {
	private ShareText() {
	}

	/** The destination's name. */
	public static String getSubject(final Destination destination) {
		return destination.getName();
	}

	/** The share text the server made for the destination: name, address and position. */
	public static String getBody(final Destination destination, final String text) {
		return text;
	}
}
