/*
 * Reacts to three broadcast actions for a FullScreenAudioFragment. An offline-state change shows
 * OfflineToast, a logout error stops an active media handler, and audio becoming noisy pauses
 * playback through the fragment. Any other action is ignored.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;

/**
 * Shows the offline toast on connectivity changes, stops the player on logout and pauses
 * playback when audio becomes noisy.
 */
final class AudioReceiver extends BroadcastReceiver {

    final FullScreenAudioFragment fragment;

    private AudioReceiver(FullScreenAudioFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The byte argument is ignored; this constructor only forwards to the private one, which
     * stores the fragment.
     */
    AudioReceiver(FullScreenAudioFragment fragment, byte vmValueSoAccessorWillWork) {
        this(fragment);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED")) {
            OfflineToast.show(fragment.getActivity());
        } else if (action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
            // The error is built from the intent; only a class equal to ERROR_CLASS_LOGOUT has an
            // effect, and a null class is skipped.
            SyncError error = new SyncError(intent);
            ErrorClass errorClass = error.getErrorClass();
            if (errorClass != null) {
                if (errorClass.equals(ErrorClass.ERROR_CLASS_LOGOUT)) {
                    if (fragment.mediaHandler != null && fragment.mediaHandler.isActive()) {
                        fragment.mediaHandler.stop();
                    }
                }
            }
        } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // A handler that is missing or not playing leaves this broadcast without effect.
            if (fragment.mediaHandler != null && fragment.mediaHandler.isPlaying()) {
                Logger.debug(FullScreenAudioFragment.logTag,
                        "Headphones disconnected - audio becoming noisy so pausing play back.");
                fragment.pausePlayback();
            }
        }
    }
}
