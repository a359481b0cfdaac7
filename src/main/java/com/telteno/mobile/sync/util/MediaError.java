package com.telteno.mobile.sync.util;

/**
 * What failed in MediaPlayerHandler when it reports a media error.
 */
public enum MediaError
{
    /** The file or URL could not be set as the data source. */
    DATA_SOURCE_FAILED,
    /** The data source could not be prepared for playback. */
    PREPARE_FAILED,
    /** The player refused a command in its current state. */
    ILLEGAL_STATE
}
