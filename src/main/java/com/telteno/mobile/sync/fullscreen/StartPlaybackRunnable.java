package com.telteno.mobile.sync.fullscreen;

final class StartPlaybackRunnable implements Runnable {

    final FullScreenAudioFragment fragment;

    StartPlaybackRunnable(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Playback starts between the fragment's access$1400 and access$1500 steps.
        FullScreenAudioFragment.access$1400(fragment);
        fragment.start();
        FullScreenAudioFragment.access$1500(fragment);
    }
}
