/*
 * Turns pinch gestures on a ZoomableImage into changes of its cumulative scale and image matrix.
 * Each event multiplies the scale by the detector's factor and clamps it to 1 to 20. Inside that
 * range it scales the matrix about the view centre or the pinch focus, then pulls the translation
 * back within the allowed offsets when shrinking.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.ScaleGestureDetector;

final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final ZoomableImage image;

    ZoomScaleListener(ZoomableImage zoomableImageView) {
        this.image = zoomableImageView;
    }

    ZoomScaleListener(ZoomableImage zoomableImageView, byte vmValueSoAccessorWillWork) {
        this(zoomableImageView);
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true makes the detector keep delivering onScale events for this gesture.
        image.touchMode = ZoomMode.ZOOM;
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {

        // Because onScale returns true, each factor is relative to the previous event, which is
        // why it is multiplied into the running scale.
        float scaleFactor = detector.getScaleFactor();

        image.scale *= scaleFactor;
        // Example: scale 15 and factor 1.5 give 22.5, which is clamped to 20; when a bound is hit,
        // the matrix is left unchanged for this event.
        if (image.scale > 20F) {
            image.scale = 20F;
        } else if (image.scale < 1F) {
            image.scale = 1F;
            image.measure(image.getWidth(), image.getHeight());
        } else {

            // Largest pan at this scale: with viewWidth 100, scale 2 and offsetX 10 it is 200 -
            // 100 - 40 = 60, so x may range from -60 to 0.
            image.maxOffsetX = image.viewWidth * image.scale - image.viewWidth - (image.offsetX * 2) * image.scale;
            image.maxOffsetY = image.viewHeight * image.scale - image.viewHeight - (image.offsetY * 2) * image.scale;
            // While the scaled content fits the view in either dimension, the matrix is scaled
            // about the view centre rather than the fingers.
            if (image.contentWidth * image.scale <= image.viewWidth || image.contentHeight * image.scale <= image.viewHeight) {
                image.imageMatrix.postScale(scaleFactor, scaleFactor, image.viewWidth / 2.0F, image.viewHeight / 2.0F);
                if (scaleFactor < 1F) {
                    image.imageMatrix.getValues(image.matrixValues);
                    float x = image.matrixValues[android.graphics.Matrix.MTRANS_X];
                    float y = image.matrixValues[android.graphics.Matrix.MTRANS_Y];
                    if (scaleFactor < 1F) {
                        // Only one axis is pulled back here: the vertical one when the scaled
                        // content is narrower than the view, otherwise the horizontal one.
                        if (Math.round(image.contentWidth * image.scale) < image.viewWidth) {
                            if (y < -image.maxOffsetY) {
                                image.imageMatrix.postTranslate(0.0F, -(y + image.maxOffsetY));
                            } else if (y > 0.0F) {
                                image.imageMatrix.postTranslate(0.0F, -y);
                            }
                        } else if (x < -image.maxOffsetX) {
                            image.imageMatrix.postTranslate(-(x + image.maxOffsetX), 0.0F);
                        } else if (x > 0.0F) {
                            image.imageMatrix.postTranslate(-x, 0.0F);
                        }
                    }
                }
            } else {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                image.imageMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
                image.imageMatrix.getValues(image.matrixValues);
                if (scaleFactor < 1.0F) {
                    float x = image.matrixValues[android.graphics.Matrix.MTRANS_X];
                    float y = image.matrixValues[android.graphics.Matrix.MTRANS_Y];
                    // Example: x = -80 with maxOffsetX 60 translates by 20, bringing x to -60; a
                    // positive x is moved back to 0.
                    if (x < -image.maxOffsetX) {
                        image.imageMatrix.postTranslate(-(x + image.maxOffsetX), 0.0F);
                    } else if (x > 0.0F) {
                        image.imageMatrix.postTranslate(-x, 0.0F);
                    }
                    if (y < -image.maxOffsetY) {
                        image.imageMatrix.postTranslate(0.0F, -(y + image.maxOffsetY));
                    } else if (y > 0.0F) {
                        image.imageMatrix.postTranslate(0.0F, -y);
                    }
                }
            }
        }

        return true;
    }
}
