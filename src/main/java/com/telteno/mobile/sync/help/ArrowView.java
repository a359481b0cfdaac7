/*
 * Draws a white curved arrow: a quadratic stroke from the top edge down to a bottom corner, with a
 * filled, notched head drawn at the stroke's top end. The constructor reads insets, direction and
 * head rotation from XML attributes and converts fixed dp sizes to pixels once. onDraw recomputes
 * the start, tip and control points from the current view size on every pass, so the arrow follows
 * layout changes. A direction of 0 runs left to right; any other value runs right to left.
 */
package com.telteno.mobile.sync.help;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.telteno.mobile.sync.ArrowViewAttributes;

public class ArrowView extends View {

	private final Paint strokePaint;
	private final Path strokePath;
	private final Paint fillPaint;
	private final Path headPath;
	private final float arrowWidth;
	private final float arrowHeight;
	private final float headOffset;
	private final float strokeWidth;
	private final float bottomMargin;
	private final float sideMargin;
	/**
	 * Shaft end near a bottom corner and shaft start at the top edge; each onDraw rewrites both.
	 */
	private float tipX, tipY;
	private float startX, startY;
	private float controlX, controlY;
	private int direction = 0;
	private final Context context;
	private int verticalInset;
	private int horizontalInset;
	/**
	 * Degrees the head bitmap is turned about its own centre before drawing; 0 leaves the head
	 * pointing up.
	 */
	private float rotation;

	public ArrowView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.strokePaint = new Paint();
		this.strokePath = new Path();
		this.fillPaint = new Paint();
		this.headPath = new Path();
		this.context = context;
		// The indices read below are positions within the styleable array, not resource ids, and
		// the array must be recycled once read.
		TypedArray a = this.context.getTheme().obtainStyledAttributes(attrs, ArrowViewAttributes.ArrowView, 0, 0);

		try {
			this.verticalInset = a.getDimensionPixelSize(1, 0);
			this.horizontalInset = a.getDimensionPixelSize(2, 0);
			this.direction = a.getInteger(0, 0);
			this.rotation = a.getFloat(3, 0);
		} finally {
			a.recycle();
		}

		// Sizes are fixed in dp and scaled by screen density, so the arrow keeps its physical size
		// across displays.
		this.arrowWidth = this.dipToPx(20, this.context);
		this.arrowHeight = this.dipToPx(27, this.context);
		this.headOffset = this.dipToPx(16, this.context);
		this.strokeWidth = this.dipToPx(5, this.context);
		this.bottomMargin = this.dipToPx(5, this.context);
		this.sideMargin = this.dipToPx(5, this.context);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		this.strokePaint.setStrokeWidth(this.strokeWidth);
		this.strokePaint.setColor(this.getResources().getColor(android.R.color.white));
		this.strokePaint.setAntiAlias(true);
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.fillPaint.setStrokeCap(Paint.Cap.SQUARE);
		this.fillPaint.setStrokeWidth(1);
		this.fillPaint.setColor(this.getResources().getColor(android.R.color.white));
		this.fillPaint.setAntiAlias(true);
	}

	private void setStartX(final float x) {
		this.startX = x;
		this.startY = 0;
	}

	private void setTipPosition(final float x, final float y) {
		this.tipX = x;
		this.tipY = y;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (this.direction == 0) {
			// set start and tip positions according to desired direction
			this.setStartX(this.arrowWidth / 2);
			this.setTipPosition(this.getWidth() - this.sideMargin - this.horizontalInset, this.getHeight()
					- this.bottomMargin - this.verticalInset);
		} else {
			// set start and tip positions according to desired direction
			this.setStartX(this.getWidth() - (this.arrowWidth / 2));
			this.setTipPosition(this.sideMargin + this.horizontalInset, this.getHeight() - this.bottomMargin
					- this.verticalInset);
		}

		// set control point
		this.controlX = this.startX;
		// Sharing startX makes the curve leave the start vertically, and dividing by 1.3 puts the
		// bend above the tip, e.g. tipY 260 gives controlY 200.
		this.controlY = this.tipY / 1.3f;

		// draw the curved arrow shaft with the stroke paint
		this.strokePath.reset();
		// The shaft begins headOffset below the top, so the stroke starts inside the head bitmap
		// drawn at startY rather than above its apex.
		this.strokePath.moveTo(this.startX, this.startY + this.headOffset);
		this.strokePath.quadTo(this.controlX, this.controlY, this.tipX, this.tipY);
		canvas.drawPath(this.strokePath, this.strokePaint);

		// create canvas to draw arrow head
		Bitmap b = Bitmap.createBitmap((int) this.arrowWidth, (int) this.arrowHeight, Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(b);

		// rotate the canvas
		c.rotate(this.rotation, this.arrowWidth / 2, this.arrowHeight / 2);

		// draw arrow head with a notch at its base
		this.headPath.reset();
		this.headPath.moveTo(this.arrowWidth / 2, 0);
		this.headPath.lineTo(0, this.arrowHeight);
		// The notch point sits two thirds of the way down the centre line, e.g. 18dp for a 27dp
		// head, which indents the base.
		this.headPath.lineTo(this.arrowWidth / 2, this.arrowHeight - (this.arrowHeight / 3));
		this.headPath.lineTo(this.arrowWidth, this.arrowHeight);
		this.headPath.close();
		c.drawPath(this.headPath, this.fillPaint);

		// draw arrow head from bitmap with the paint
		canvas.drawBitmap(b, this.startX - (this.arrowWidth / 2), this.startY, this.fillPaint);
	}

	/**
	 * Converts density-independent pixels to pixels for the current display, e.g. 20dp at density
	 * 2.0 gives 40px.
	 */
	private static float dipToPx(final float dp, final Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
