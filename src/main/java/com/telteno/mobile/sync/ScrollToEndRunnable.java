/*
 * Scrolls the horizontal scroll view around a path view to its right end (66 is View.FOCUS_RIGHT).
 * The parent must be a HorizontalScrollView, or the cast fails.
 */
package com.telteno.mobile.sync;

import android.view.ViewParent;
import android.widget.HorizontalScrollView;

final class ScrollToEndRunnable implements Runnable {
    final ViewParent pathParent;
    final PathView pathView;

    ScrollToEndRunnable(PathView pathView, ViewParent viewParent) {
        this.pathView = pathView;
        this.pathParent = viewParent;
    }

    @Override
    public final void run() {
        ((HorizontalScrollView) this.pathParent).fullScroll(66);
    }
}
