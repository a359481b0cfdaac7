/*
 * Enables the audio fragment's media controller before showing it, the reverse of
 * HideControlsRunnable, so this runnable never shows a disabled controller.
 */
package com.telteno.mobile.sync.fullscreen;

final class ShowControlsRunnable implements Runnable {

    final FullScreenAudioFragment fragment;

    ShowControlsRunnable(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.mediaController.setEnabled(true);
        fragment.mediaController.show();
    }
}
