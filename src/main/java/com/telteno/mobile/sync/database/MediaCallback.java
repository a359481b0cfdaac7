package com.telteno.mobile.sync.database;

import com.telteno.mobile.backend.media.ContentMedia;

/**
 * Callback interface for getting ContentMedia objects.
 */
public interface MediaCallback {

    /**
     * To be called when ContentMedia item is loaded.
     *
     * @param loadedMedia ContentMedia instance
     */
    void onMediaLoaded(ContentMedia loadedMedia);

}
