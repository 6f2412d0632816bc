package se.pridatra.android.client.widget;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer that slides in from the right edge over the screen. Its first child is the handle, which
 * sits at the drawer's left edge (at the edge of the screen while closed, handleOffset from the top)
 * and opens or closes the drawer when tapped; its second child is the content, as wide as the owner
 * sets. The listeners hear when it opens and closes.
 */
public class PridatraSlidingDrawer extends ViewGroup {
	private View handle;
	private View content;
	private int contentWidth;
	private int handleOffset;
	/** How much of the content is shown, 0 to 1; animated while the drawer slides. */
	private float shown;
	private boolean opened;
	private ValueAnimator slideAnimator;
	private ValueAnimator widthAnimator;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;

	public PridatraSlidingDrawer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = getChildAt(0);
		content = getChildAt(1);
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (opened)
					animateClose();
				else
					animateOpen();
			}
		});
	}

	public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
		openListener = listener;
	}

	public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
		closeListener = listener;
	}

	public void setContentWidth(final int width) {
		if (widthAnimator != null)
			widthAnimator.cancel();
		contentWidth = width;
		requestLayout();
	}

	/** Moves the handle this far down from the drawer's top. */
	public void setHandleOffset(final int offset) {
		handleOffset = offset;
		requestLayout();
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Opens the drawer and tells the open listener; on an open drawer it closes it, as the report
	 * drawer's Send, Later and Back in the menu ask.
	 */
	public void animateOpen() {
		if (opened) {
			animateClose();
			return;
		}
		opened = true;
		slideAnimator = slide(slideAnimator, shown, 1f, false);
		if (openListener != null)
			openListener.onDrawerOpened();
	}

	/** Closes the drawer (nothing if it is closed) and tells the close listener. */
	public void animateClose() {
		if (!opened)
			return;
		opened = false;
		slideAnimator = slide(slideAnimator, shown, 0f, false);
		if (closeListener != null)
			closeListener.onDrawerClosed();
	}

	/** Changes the content's width gradually. */
	public void animateContentWidth(final int width) {
		widthAnimator = slide(widthAnimator, contentWidth, width, true);
	}

	private ValueAnimator slide(final ValueAnimator running, final float from, final float to, final boolean ofWidth) {
		if (running != null)
			running.cancel();
		final ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				if (ofWidth)
					contentWidth = Math.round((Float) animation.getAnimatedValue());
				else
					shown = (Float) animation.getAnimatedValue();
				requestLayout();
			}
		});
		animator.start();
		return animator;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int contentLeft = r - l - Math.round(shown * contentWidth);
		handle.layout(contentLeft - handle.getMeasuredWidth(), handleOffset, contentLeft,
				handleOffset + handle.getMeasuredHeight());
		content.layout(contentLeft, 0, contentLeft + contentWidth, b - t);
	}
}
