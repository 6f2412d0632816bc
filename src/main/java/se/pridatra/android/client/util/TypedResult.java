package se.pridatra.android.client.util;

/**
 * A request's result together with the type of what was asked for, as sent in a Message.
 */
public final class TypedResult {
	public final Object object;
	public final int type;

	public TypedResult(final Object object, final int type) {
		this.object = object;
		this.type = type;
	}
}
