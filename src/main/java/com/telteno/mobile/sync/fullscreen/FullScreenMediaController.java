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

    @Override
    public final void hide() {
        super.hide();
        listener.setControlsVisible(false);
    }
}
