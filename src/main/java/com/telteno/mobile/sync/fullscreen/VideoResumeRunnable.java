package com.telteno.mobile.sync.fullscreen;

final class VideoResumeRunnable implements Runnable {

    final FullScreenVideoFragment owner;

    VideoResumeRunnable(FullScreenVideoFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Playback is paused before the owner's access$1200 step runs.
        owner.pausePlayback();
        FullScreenVideoFragment.access$1200(owner);
    }
}
