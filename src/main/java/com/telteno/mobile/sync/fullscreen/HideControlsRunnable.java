/*
 * Hides the audio fragment's media controller and then disables it; ShowControlsRunnable performs
 * the opposite steps in reverse order.
 */
package com.telteno.mobile.sync.fullscreen;

final class HideControlsRunnable implements Runnable {

    final FullScreenAudioFragment fragment;

    HideControlsRunnable(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.mediaController.hide();
        fragment.mediaController.setEnabled(false);
    }
}
