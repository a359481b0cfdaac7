/*
 * Turns the standard horizontal SeekBar into a vertical one by swapping width and height while
 * measuring and sizing and by rotating the canvas. It also inverts progress so the top of the bar
 * matches the first grid row. The grid sets the position through setProgress, which is ignored
 * while the user drags, and touches report the chosen position to a GridPositionListener. Each
 * change shows the parent layout and then fades it out.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.SeekBar;

/**
 * A seek bar that is displaying the scroll bar positions and letting you alter them
 */
public class GridSeekBar extends SeekBar {

	/**
	 * True from touch down or move until up or cancel; while set, it blocks setProgress calls
	 * coming from the grid.
	 */
	private boolean dragging;
	private GridPositionListener listener;
	private int lastProgress;

	public GridSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setListener(final GridPositionListener listener) {
		this.listener = listener;

	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Width and height are passed swapped so the track is laid out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(final Canvas c) {
		// Rotating by -90 degrees and shifting by the height draws the horizontal bar bottom to
		// top inside the vertical bounds.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result;
		if (isEnabled()) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				setVisibility(View.VISIBLE);
				// The touch maps to an item index counted from the top: max 88, height 400 and y
				// 100 give 22, so the bar is set to 66 and the listener gets 22.
				final int position = (int) (getMax() * event.getY() / getHeight());
				super.setProgress(getMax() - position);
				// Re-runs the swapped size handling so the thumb follows the new progress.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				if (listener != null) {
					listener.onPositionSelected(position);
				}
				dragging = true;
				// Stops any running fade so the bar stays visible while dragging.
				if (getParent() != null) {
					((View) getParent()).clearAnimation();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Release starts the fade and calls the listener's onDataSetChanged.
				dragging = false;
				fadeOut();
				if (listener != null) {
					listener.onDataSetChanged();
				}
				break;
			default:
				break;
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Also shows the scrollbar when the position changes.
	 * 
	 */
	@Override
	public void setProgress(final int progress) {
		if (!dragging) {
			// The parent is made visible only when the index actually moved; the fade still
			// restarts on every call.
			final boolean positionChanged = this.lastProgress != progress;
			if (positionChanged && getParent() != null) {
				((View) getParent()).setVisibility(View.VISIBLE);
			}
			this.lastProgress = progress;
			super.setProgress(getMax() - progress);
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			fadeOut();
		}
	}

	/**
	 * Fade out the parent view (the seekbar layout)
	 */
	private void fadeOut() {
		final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		// fillAfter keeps the parent transparent once the one-second accelerating fade ends.
		anim.setFillAfter(true);
		anim.setDuration(1000);
		anim.setInterpolator(new AccelerateInterpolator(2));
		if (getParent() != null) {
			((View) getParent()).startAnimation(anim);
		}
	}

}
