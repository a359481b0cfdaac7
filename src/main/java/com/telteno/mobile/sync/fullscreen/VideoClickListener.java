package com.telteno.mobile.sync.fullscreen;

import android.view.View;

/**
 * Click listener that forwards clicks to the video fragment.
 */
final class VideoClickListener implements View.OnClickListener {

    final FullScreenVideoFragment fragment;

    VideoClickListener(final FullScreenVideoFragment aFragment) {
        this.fragment = aFragment;
    }
    @Override
    public final void onClick(final View v) {
        // Every click on the view goes to the fragment's toggleControls.
        fragment.toggleControls();
    }
}
