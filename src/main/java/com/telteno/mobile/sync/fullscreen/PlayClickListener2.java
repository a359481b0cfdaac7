package com.telteno.mobile.sync.fullscreen;

import android.view.View;

/**
 * Reports the window's last item, not pageView.file.
 */
final class PlayClickListener2 implements android.view.View.OnClickListener {

    final FullScreenPageView pageView;

    PlayClickListener2(FullScreenPageView fullscreenpageview) {
        pageView = fullscreenpageview;
    }

    @Override
    public final void onClick(View v) {
        pageView.pageListener.onActiveFile(pageView.cacheWindow.getLastItem());
    }
}
