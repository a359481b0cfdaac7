package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class FullScreenViewPager extends ViewPager {

    /**
     * Set by casting the context, so this pager must be created from a FullScreenActivity.
     */
    final FullScreenActivity activity;

    private final GestureDetector gestureDetector;

    public FullScreenViewPager(Context context) {
        this(context, null);
    }

    public FullScreenViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new PagerGestureListener(this));
        activity = (FullScreenActivity)context;
     }

    // Check the view inside the view pager if it can scroll.
    // This is used also to prevent scrolling of view pager in zoomed state.
    @Override
    protected final boolean canScroll(final View v,
            final boolean checkV,
            final int dx,
            final int x,
            final int y) {
        // Returning true tells ViewPager the child can scroll, so it does not take the drag for
        // paging. A zoomed page keeps the gesture for panning.
        final FullScreenPagerAdapter adapter = (FullScreenPagerAdapter) getAdapter();
        final FullScreenPageView activePage = adapter.getActivePage();

        // Use the active page as default. If the active page is not available,
        // let base class handle it.
        if (activePage != null && activePage.isZoomed()) {
            return true;
        }
        else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        // Every event passing through the pager feeds the tap detector before interception is
        // decided. The detector's result is ignored, so paging is unaffected.
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

}
