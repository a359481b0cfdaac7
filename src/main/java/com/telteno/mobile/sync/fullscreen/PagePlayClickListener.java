/*
 * On a click, takes the last item of the page view's cache window and hands it to the page
 * listener as the active file.
 */
package com.telteno.mobile.sync.fullscreen;

import android.view.View;

/**
 * Reports the window's last item, not pageView.file.
 */
final class PagePlayClickListener implements android.view.View.OnClickListener {

    final FullScreenPageView pageView;

    PagePlayClickListener(FullScreenPageView fullscreenpageview) {
        pageView = fullscreenpageview;
    }

    @Override
    public final void onClick(View v) {
        pageView.pageListener.onActiveFile(pageView.cacheWindow.getLastItem());
    }
}
