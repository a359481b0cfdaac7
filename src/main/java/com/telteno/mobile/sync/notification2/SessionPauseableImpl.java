/*
 * Pauses and resumes the notification service through the application object, and keeps its own
 * paused flag.
 */
package com.telteno.mobile.sync.notification2;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.fullscreen.FullScreenAudioFragment;
import com.telteno.mobile.sync.fullscreen.FullScreenVideoFragment;
import com.telteno.mobile.sync.util.PauseControl;
import com.telteno.mobile.sync.util.Logger;

/**
 * The PauseControl for notification session. This is responsible for pausing
 * notifications session when it is necessary.
 */
public final class SessionPauseableImpl implements PauseControl {

    /**
     * Set only by pause() and resume(), whatever the service calls do.
     */
    private boolean paused = false;

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        paused = true;
        Logger.debug("UebSessionPauseableImpl", "Pausing UEB.");
        // The cast requires the app context to be the SyncApplication instance.
        final SyncApplication application = (SyncApplication)SyncApplication.getAppContext();

        application.stopUebService();
    }

    @Override
    public void resume() {
        paused = false;
        Logger.debug("UebSessionPauseableImpl", "Resuming UEB.");
        final SyncApplication application = (SyncApplication)SyncApplication.getAppContext();

        application.startUebService();
    }

    /**
     * True only while no full-screen video broadcast has been sent and no full-screen audio
     * playback is active; pause() does not check it itself.
     */
    public boolean isPauseAllowed() {
        return !FullScreenVideoFragment.isBroadcastSent()
                && !FullScreenAudioFragment.isPlaybackActive();
    }
}
