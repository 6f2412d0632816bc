package se.pridatra.android.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round countdown: the seconds left as text in a filled circle, with a ring whose coloured part
 * shrinks as they pass. start() counts down once a second from the number set up; at zero the
 * listener hears onCountdownEnd. reset() stops it and fills it again.
 */
public class CountdownText extends TextView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private OnCountdownListener listener;
	private int seconds;
	private int left;
	private int fillColor;
	private int progressColor;
	private int passedColor;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			left--;
			update();
			if (left > 0)
				postDelayed(this, 1000);
			else if (listener != null)
				listener.onCountdownEnd();
		}
	};

	public CountdownText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnCountdownListener(final OnCountdownListener listener) {
		this.listener = listener;
	}

	/**
	 * Seconds to count; the circle's fill, the text's colour, the ring's colour for the time left
	 * and for the time passed.
	 */
	public void setup(final int seconds, final int fillColor, final int textColor, final int progressColor,
			final int passedColor) {
		this.seconds = seconds;
		this.fillColor = fillColor;
		this.progressColor = progressColor;
		this.passedColor = passedColor;
		setTextColor(textColor);
		reset();
	}

	/** Counts down from the full number of seconds. */
	public void start() {
		reset();
		postDelayed(tick, 1000);
	}

	public void reset() {
		removeCallbacks(tick);
		left = seconds;
		update();
	}

	private void update() {
		setText(String.valueOf(left));
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final float inset = paint.getStrokeWidth();
		ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawOval(ring, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(passedColor);
		canvas.drawOval(ring, paint);
		paint.setColor(progressColor);
		canvas.drawArc(ring, -90, seconds == 0 ? 0 : 360f * left / seconds, false, paint);
		super.onDraw(canvas);
	}
}
