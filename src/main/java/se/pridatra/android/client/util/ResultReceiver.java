package se.pridatra.android.client.util;

import java.io.Serializable;

/**
 * A screen waiting for the user to pick a destination of some kind (of a class or its
 * subclasses); it travels in the intent of the screens the user picks from.
 */
public class ResultReceiver implements Serializable {
	private final Class<?> accepted;

	public ResultReceiver(final Class<?> accepted) {
		this.accepted = accepted;
	}

	/** Whether a destination of this class is one the screen waits for. */
	public boolean accepts(final Class<?> cls) {
		return accepted.isAssignableFrom(cls);
	}
}
