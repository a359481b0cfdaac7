/*
 * Passes each change in playback controls visibility on to the fragment's setSystemUiVisible.
 */
package com.telteno.mobile.sync.fullscreen;

final class VideoControlListener implements PlaybackListener {
    final FullScreenVideoFragment fragment;

    VideoControlListener(FullScreenVideoFragment video) {
        fragment = video;
    }

    @Override
    public final void setControlsVisible(boolean showing) {
        fragment.setSystemUiVisible(showing);
    }
}
