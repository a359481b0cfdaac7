package com.telteno.mobile.sync.util;

/**
 * States of the media player held by MediaPlayerHandler, as Android's MediaPlayer defines them.
 * STATE_END follows release(); the player is then gone.
 */
public enum PlaybackState
{
    STATE_IDLE,
    STATE_INITIALIZED,
    STATE_PREPARING,
    STATE_PREPARED,
    STATE_STARTED,
    STATE_PAUSED,
    STATE_STOPPED,
    STATE_COMPLETED,
    STATE_ERROR,
    STATE_END
}
