package com.telteno.mobile.sync.fullscreen;

/**
 * Forwards every visibility change of the playback controls to the fragment.
 */
final class VideoControlListener implements PlaybackControlsListener {
    final FullScreenVideoFragment fragment;

    VideoControlListener(FullScreenVideoFragment video) {
        fragment = video;
    }

    @Override
    public final void onVisibilityChanged(boolean showing) {
        FullScreenVideoFragment.access$300(fragment, showing);
    }
}
