package com.telteno.mobile.sync.util;

import android.media.MediaPlayer;

/**
 * Owner of a MediaPlayerHandler: told of audio focus changes, state changes and media errors.
 */
public interface AudioFocusListener
{
    void onMediaError(MediaPlayer player, MediaError error, Exception e);

    void onStateChanged(PlaybackState oldState, PlaybackState newState);

    void onAudioFocusGained();

    void onAudioFocusLost(boolean canDuck);
}
