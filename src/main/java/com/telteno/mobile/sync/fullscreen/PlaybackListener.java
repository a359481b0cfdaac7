package com.telteno.mobile.sync.fullscreen;

/**
 * Told when the playback controls of a FullScreenMediaController appear or go away.
 */
public interface PlaybackListener {

    void setControlsVisible(boolean visible);
}
