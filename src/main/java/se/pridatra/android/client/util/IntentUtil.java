package se.pridatra.android.client.util;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Intent helpers: an intent for a screen, and objects carried in an extra as serialised bytes.
 */
public final class IntentUtil {
	private IntentUtil() {
	}

	public static Intent createIntent(final Context context, final Class cls) {
		return new Intent(context, cls);
	}

	/** Puts the object, which must be Serializable, into the extra as its serialised bytes. */
	public static void putObject(final Intent intent, final String key, final Object object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		intent.putExtra(key, bytes.toByteArray());
	}

	/** The object putObject stored under the key, or null when the extra is missing. */
	public static <T> T getObject(final Intent intent, final String key, final Class<T> cls) throws IOException {
		final byte[] data = intent.getByteArrayExtra(key);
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
