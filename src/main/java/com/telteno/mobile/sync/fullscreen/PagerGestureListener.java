/*
 * Gesture listener for FullScreenViewPager: a confirmed single tap toggles the activity's chrome
 * visibility, and scrolls get the default handling.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {

    final FullScreenViewPager owner;

    PagerGestureListener(FullScreenViewPager owner) {
        this.owner = owner;
    }

    /**
     * The byte argument is ignored; the call only forwards to the one-argument constructor.
     */
    PagerGestureListener(FullScreenViewPager owner, byte vmValueSoAccessorWillWork) {
        this(owner);
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        owner.activity.toggleChromeVisibility();
        // The toggle happens before delegating; SimpleOnGestureListener returns false, so the tap
        // is not reported as consumed.
        return super.onSingleTapConfirmed(e);
    }
}
