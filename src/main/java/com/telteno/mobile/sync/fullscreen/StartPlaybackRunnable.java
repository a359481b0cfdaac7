package com.telteno.mobile.sync.fullscreen;

final class StartPlaybackRunnable implements Runnable {

    final FullScreenAudioFragment fragment;

    StartPlaybackRunnable(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The seek has ended: playback starts again and the controls show.
        fragment.seeking = false;
        fragment.start();
        fragment.showMediaController();
    }
}
