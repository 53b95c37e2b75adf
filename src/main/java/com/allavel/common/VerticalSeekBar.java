/*
 * Turns the stock seek bar on its side by swapping width and height while measuring and sizing,
 * and by rotating the canvas before drawing. Touches are handled here rather than by the
 * superclass: the y position becomes progress and is reported through this class's own listener
 * interface, whose setter overloads SeekBar's rather than replacing it.
 */
package com.allavel.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright: the top is the maximum. Its listener hears the user's drags only.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Rerunning the swapped onSizeChanged makes the superclass place the thumb again for the
		// new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passed swapped, so the superclass lays the track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 and then shifting by the height maps the superclass's horizontal drawing
		// onto the upright view, with its start at the bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || listener == null) {
			// Returning false lets the touch go on to other views when the bar is disabled or has
			// no listener.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			listener.onStartTrackingTouch(this);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// The top is the maximum: with max 100 and height 200, y = 50 gives 100 - 25 = 75. A y
			// outside the view is clamped to 0..max on the next line.
			int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			setProgress(Math.max(0, Math.min(getMax(), progress)));
			listener.onProgressChanged(this, getProgress(), true);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}
}
