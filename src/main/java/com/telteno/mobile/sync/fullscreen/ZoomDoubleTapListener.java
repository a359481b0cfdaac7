/*
 * On a double tap, makes the ZoomableImage recompute its bounds from its current width and height;
 * the event is left unconsumed because the default listener returns false.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ZoomDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    final ZoomableImage image;

    ZoomDoubleTapListener(ZoomableImage zoomableImageView) {
        this.image = zoomableImageView;
    }

    /**
     * The byte argument is ignored; the call only forwards to the one-argument constructor.
     */
    ZoomDoubleTapListener(ZoomableImage zoomableImageView, byte vmValueSoAccessorWillWork) {
        this(zoomableImageView);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        image.updateBounds(image.getWidth(), image.getHeight());
        return super.onDoubleTap(e);
    }
}
