package se.pridatra.android.client.util;

import android.graphics.Bitmap;

/**
 * The decoded bitmap of a destination's image, kept as the image's holder while the app runs.
 */
public class ImageHolder {
	private final Bitmap bitmap;

	public ImageHolder(final Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
