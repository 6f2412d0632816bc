package se.pridatra.android.client.util;

import java.util.Hashtable;

/**
 * Process-wide table that hands out an int key for an object, so the key can travel in a Bundle or
 * an Intent and the object be looked up again in the same process. -1 is never a key; it means
 * "none".
 */
public final class DestinationIdMap {
	private static final Hashtable<Integer, Object> objects = new Hashtable<Integer, Object>();
	private static int nextId = 0;

	private DestinationIdMap() {
	}

	/** A new key for the object. */
	public static synchronized int put(final Object object) {
		final int id = nextId++;
		objects.put(Integer.valueOf(id), object);
		return id;
	}

	/** The object stored under the key, or null for an unknown key such as -1. */
	public static synchronized Object get(final int id) {
		return objects.get(Integer.valueOf(id));
	}
}
