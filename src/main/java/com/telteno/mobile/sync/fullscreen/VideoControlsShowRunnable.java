package com.telteno.mobile.sync.fullscreen;

/**
 * Enables the video controls and shows them if playback has not started yet.
 */
final class VideoControlsShowRunnable implements Runnable {

    final FullScreenVideoFragment owner;

    VideoControlsShowRunnable(FullScreenVideoFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.m_controller.setEnabled(true);
        if (!owner.m_playbackStarted) {
            // keep the video controls shown until playback has started
            owner.m_controller.show();
        }
    }
}
