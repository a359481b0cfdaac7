package com.telteno.mobile.sync.database;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.util.Logger;

/**
 * Callback used by IdLoadTask to trigger callbacks.
 */
final class IdRefreshCallback implements MediaCallback {

    final IdLoadTask task;

    /**
     * Creates new IdRefreshCallback
     *
     * @param task calling IdLoadTask
     */
    IdRefreshCallback(IdLoadTask task) {
        this.task = task;
    }

    /**
     * The loaded media is not used here. It only signals that the refreshed item is cached, so the
     * window updates after its media exists.
     */
    @Override
    public final void onMediaLoaded(ContentMedia loadedMedia) {
        Logger.info(task.folder.getLogTag(),
                "ContentMedias cached after ID refresh for position " + task.position);
        CacheWindow.applyRowIds(task.folder, task.ids);
    }

}
