/*
 * An ImageView that draws through imageMatrix so it can be panned and zoomed. The image is first
 * fitted and centred whenever the view is measured. While zoom is enabled, each touch goes to a
 * double-tap detector and a scale detector, and both of their listeners get this view. A
 * one-finger drag then moves the matrix translation, clamped to the range from -maxOffset to 0 on
 * each axis. A release within 3 pixels of the press counts as a click.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that supports zooming and panning when enabled
 * with setZoomEnabled.
 */
public class ZoomableImage extends ImageView {

    /**
     * Bounds set by updateBounds and read by the drag clamping; they are package-private, like
     * scale, touchMode and imageMatrix.
     */
    float maxOffsetX, maxOffsetY;
    float offsetX, offsetY;
    float viewWidth, viewHeight;
    float contentWidth, contentHeight;

    private final PointF lastTouch = new PointF();
    private final PointF startTouch = new PointF();

    final Matrix imageMatrix = new Matrix();

    /**
     * Scratch buffer for the 9 matrix entries, refilled on every touch event.
     */
    final float[] matrixValues = new float[9];

    ZoomMode touchMode = ZoomMode.NONE;

    float scale = 1.0f;

    private boolean zoomEnabled = false;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;


    public ZoomableImage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        this.gestureDetector = new GestureDetector(context, new ZoomDoubleTapListener(this));
        super.setClickable(true);
        // This translate is replaced when updateBounds calls setScale, which resets the matrix.
        imageMatrix.setTranslate(1f, 1f);
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomableImage(final Context context) {
        this(context, null);
    }

    public final void setZoomEnabled(boolean enable) {
        zoomEnabled = enable;
    }

    public final float getScale() {
        return scale;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // With zoom off, every event is consumed and ignored: no pan, no scale and no click.
        if (!zoomEnabled) return true;

        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        // Current touch point.
        final PointF currentMidPoint = new PointF(event.getX(), event.getY());

        // The current translation is read before the switch, so the clamping below measures from
        // where the image is now.
        imageMatrix.getValues(matrixValues);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(currentMidPoint.x, currentMidPoint.y);
                startTouch.set(lastTouch);
                // Only ACTION_DOWN starts a drag; after ACTION_POINTER_UP the remaining finger
                // does not pan until a new touch begins.
                touchMode = ZoomMode.DRAG;
               break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == ZoomMode.DRAG) {
                    final float currentXOffset = matrixValues[Matrix.MTRANS_X];
                    final float currentYOffset = matrixValues[Matrix.MTRANS_Y];
                    // The delta is taken from the last handled point, so each move adds only the
                    // new increment.
                    float deltaX = currentMidPoint.x - lastTouch.x;
                    float deltaY = currentMidPoint.y - lastTouch.y;
                    // contentWidth and contentHeight are the fitted on-screen size, so these give
                    // the size at the current scale.
                    final float fittedWidth = Math.round(contentWidth * scale);
                    final float fittedHeight = Math.round(contentHeight * scale);
                    // If the image is narrower than the view, horizontal pan is cancelled and only
                    // vertical pan is clamped. Example: Y offset -10 with deltaY 25 would reach
                    // 15, so deltaY becomes 10 and the offset ends at 0.
                    if (fittedWidth < viewWidth) {
                        deltaX = 0f;
                        if (currentYOffset + deltaY > 0) {
                            deltaY = -currentYOffset;
                        } else if (currentYOffset + deltaY < -maxOffsetY) {
                            // Example: maxOffsetY 200, offset -190 and deltaY -30 would reach
                            // -220, so deltaY becomes -10 and the offset stops at -200.
                            deltaY = -(maxOffsetY + currentYOffset);
                        }
                    }
                    else if (fittedHeight < viewHeight) {
                        deltaY = 0f;
                        if (currentXOffset + deltaX > 0) {
                            deltaX = -currentXOffset;
                        } else if (currentXOffset + deltaX < -maxOffsetX) {
                            deltaX = -(maxOffsetX + currentXOffset);
                        }
                    }
                    else {
                        if (currentXOffset + deltaX > 0) {
                            deltaX = -currentXOffset;
                        } else if (currentXOffset + deltaX < -maxOffsetX) {
                            deltaX = -(maxOffsetX + currentXOffset);
                        }
                        if (currentYOffset + deltaY > 0) {
                            deltaY = -currentYOffset;
                        } else if (currentYOffset + deltaY < -maxOffsetY) {
                            deltaY = -(maxOffsetY + currentYOffset);
                        }
                    }
                    imageMatrix.postTranslate(deltaX, deltaY);
                    lastTouch.set(currentMidPoint.x, currentMidPoint.y);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = ZoomMode.NONE;
                break;
            case MotionEvent.ACTION_UP:
                touchMode = ZoomMode.NONE;
                // A tap must end within 3 pixels of the starting point on both axes.
                if (Math.abs(currentMidPoint.x - startTouch.x) < 3
                        && Math.abs(currentMidPoint.y - startTouch.y) < 3) {
                    performClick();
                }
                break;
        }

        // The matrix is reapplied and the view redrawn after every handled event, even when
        // nothing moved.
        setImageMatrix(imageMatrix);
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBounds(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The arguments are measure specs; only their size part is used.
     */
    final void updateBounds(int width, int height) {
        viewWidth = MeasureSpec.getSize(width);
        viewHeight = MeasureSpec.getSize(height);

        final int contentWidth, contentHeight;
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            contentWidth = drawable.getIntrinsicWidth();
            contentHeight = drawable.getIntrinsicHeight();
        } else {
            contentWidth = 0;
            contentHeight = 0;
        }

        // content scaling
        final float scaleFactor = Math.min((viewWidth / contentWidth), viewHeight / contentHeight);
        // Fit-inside scale. Example: a 1080x1920 view with a 2000x1000 drawable gives min(0.54,
        // 1.92) = 0.54.
        imageMatrix.setScale(scaleFactor, scaleFactor);
        setImageMatrix(imageMatrix);

        // Every measure resets the zoom to 1, so the image returns to its fitted, centred
        // position.
        this.scale = 1.0f;

        // Centring margins. In the example, offsetY = (1920 - 540) / 2 = 690 and offsetX = 0.
        offsetY = (viewHeight - (contentHeight * scaleFactor)) / 2f;
        offsetX = (viewWidth - (contentWidth * scaleFactor)) / 2f;
        imageMatrix.postTranslate(offsetX, offsetY);

        // Stores the fitted displayed size, 1080x540 in the example, in place of the drawable's
        // intrinsic size.
        this.contentWidth = viewWidth - 2 * offsetX;
        this.contentHeight = viewHeight - 2 * offsetY;
        // With scale at 1 this reduces to -2 times the offset, giving maxOffsetX 0 and maxOffsetY
        // -1380 in the example.
        maxOffsetX = viewWidth * scale - viewWidth - 2 * offsetX * scale;
        maxOffsetY = viewHeight * scale - viewHeight - 2 * offsetY * scale;
        setImageMatrix(imageMatrix);

    }

}
