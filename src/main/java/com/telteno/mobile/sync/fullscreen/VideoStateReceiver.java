/*
 * Handles broadcasts for a FullScreenVideoFragment. It checks the fragment's m_resumed flag, its
 * static isBroadcastSent result and its m_mediaPlayHandler to decide whether each broadcast has an
 * effect. It follows AudioReceiver apart from the extra conditions on the toast.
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
final class VideoStateReceiver extends BroadcastReceiver {

    final FullScreenVideoFragment owner;

    VideoStateReceiver(FullScreenVideoFragment owner) {
        this.owner = owner;
    }

    /**
     * The byte argument is ignored; the call only forwards to the one-argument constructor.
     */
    VideoStateReceiver(FullScreenVideoFragment owner, byte vmValueSoAccessorWillWork) {
        this(owner);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_STATE_CHANGED")) {
            // The toast appears only while the fragment is resumed and isBroadcastSent() is false;
            // otherwise the change is ignored here.
            if (owner.m_resumed && !FullScreenVideoFragment.isBroadcastSent()) {
                OfflineToast.show(owner.getActivity());
            }
        } else if (action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
            SyncError error = new SyncError(intent);
            ErrorClass errorClass = error.getErrorClass();
            if (errorClass != null) {
                if (errorClass.equals(ErrorClass.ERROR_CLASS_LOGOUT)) {
                    // Stopping needs an active handler, and only a class equal to
                    // ERROR_CLASS_LOGOUT reaches this check.
                    if (owner.m_mediaPlayHandler != null && owner.m_mediaPlayHandler.isActive()) {
                        owner.m_mediaPlayHandler.stop();
                    }
                }
            }
        } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            if (owner.m_mediaPlayHandler != null && owner.m_mediaPlayHandler.isPlaying()) {
                Logger.debug(FullScreenVideoFragment.logTag,
                        "Headphones disconnected - audio becoming noisy so pausing play back.");
                // Pausing goes through the fragment's pauseIfPlaying, after this receiver has seen
                // that the handler is playing.
                owner.pauseIfPlaying();
            }
        }
    }
}
