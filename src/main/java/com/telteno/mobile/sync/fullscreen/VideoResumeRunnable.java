package com.telteno.mobile.sync.fullscreen;

final class VideoResumeRunnable implements Runnable {

    final FullScreenVideoFragment owner;

    VideoResumeRunnable(FullScreenVideoFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Playback is paused before the controls are toggled.
        owner.pauseIfPlaying();
        owner.toggleControls();
    }
}
