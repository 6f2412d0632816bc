package se.pridatra.android.client.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the map renderer (an OpenGL surface with touch handling that draws the map of its
 * MapController): a plain view that fills itself with the map's background colour once it has a
 * controller, and draws nothing more.
 */
public class GLSurfaceViewTouch extends View {
	private static final int MAP_BACKGROUND = 0xFFE8E4D8;
	private MapController controller;

	public GLSurfaceViewTouch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMapController(final MapController controller) {
		this.controller = controller;
	}

	/** The real renderer stops its drawing thread here; the stand-in has none. */
	public void onPause() {
	}

	public void onResume() {
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (controller != null) {
			canvas.drawColor(MAP_BACKGROUND);
		}
	}
}
