package com.telteno.mobile.sync.fullscreen;

import android.app.Activity;
import android.widget.MediaController;

/**
 * The platform's playback controls, telling a listener each time they are shown or hidden.
 */
public final class FullScreenMediaController extends MediaController {

    private final PlaybackListener listener;

    public FullScreenMediaController(final Activity activity, final PlaybackListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public final void show(final int timeout) {
        super.show(timeout);
        listener.setControlsVisible(true);
    }

    /**
     * Only a hide of shown controls is told: the platform's own fade-out may still call this once
     * the controls were hidden and the listener's screen has gone.
     */
    @Override
    public final void hide() {
        final boolean shown = isShowing();
        super.hide();
        if (shown) {
            listener.setControlsVisible(false);
        }
    }
}
