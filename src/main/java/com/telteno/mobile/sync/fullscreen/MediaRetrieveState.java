/*
 * Lifecycle states of a MediaRetriever: idle, downloading, or cancelled by its caller.
 */
package com.telteno.mobile.sync.fullscreen;

public enum MediaRetrieveState {

    MEDIA_RETRIEVE_STATE_IDLE,
    MEDIA_RETRIEVE_STATE_ACTIVE,
    MEDIA_RETRIEVE_STATE_CANCELED
}
