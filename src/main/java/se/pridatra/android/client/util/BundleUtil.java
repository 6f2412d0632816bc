package se.pridatra.android.client.util;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Objects kept in a Bundle (a screen's saved state) as their serialised bytes.
 */
public final class BundleUtil {
	private BundleUtil() {
	}

	/** Puts the object, which must be Serializable (or null), under the key as its serialised bytes. */
	public static void putObject(final Bundle bundle, final String key, final Object object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		bundle.putByteArray(key, bytes.toByteArray());
	}

	/** The object putObject stored under the key, or null when there is none. */
	public static <T> T getObject(final Bundle bundle, final String key, final Class<T> cls) throws IOException {
		final byte[] data = bundle.getByteArray(key);
		if (data == null) {
			return null;
		}
		final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return cls.cast(in.readObject());
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString());
		} finally {
			in.close();
		}
	}
}
