package com.telteno.mobile.sync.database;

import com.telteno.mobile.backend.media.ContentMedia;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles callback notifications on completed loads.
 */
final class CallbackNotifier implements Runnable {

    final ContentMediaHeapCache cache;
    final Set items;
    final Map callbacks;

    /**
     * Creates a new CallbackNotifier instance.
     *
     * @param cache     data structure
     * @param items     items that were loaded
     * @param callbacks set of active callbacks
     */
    CallbackNotifier(ContentMediaHeapCache cache, Set items, Map callbacks) {
        this.cache = cache;
        this.items = items;
        this.callbacks = callbacks;
    }

    /**
     * Posted through the cache's handler, so cache updates and callbacks run on that handler's
     * thread, not the loader thread.
     */
    @Override
    public final void run() {

        // add to cache
        for (Object objItem : items) {
            ContentMedia loadedItem = (ContentMedia) objItem;
            if (loadedItem != null) {
                // Every item is cached before any callback runs, so callbacks see a full cache.
                // currentMedia is swapped for the fresh instance with the same effective time.
                cache.cache.put(loadedItem.getEffectiveTime(), loadedItem);
                if (cache.currentMedia != null && cache.currentMedia.getEffectiveTime() == loadedItem.getEffectiveTime()) {
                    cache.currentMedia = loadedItem;
                }
            }
        }

        // callbacks
        for (Object objItem : items) {
            ContentMedia loadedItem = (ContentMedia) objItem;
            if (loadedItem != null) {
                // Callbacks are keyed by effective time. LoaderTask has already removed them from
                // the pending map, so a timestamp with no result gets no call.
                List callbackList = (List) callbacks.get(loadedItem.getEffectiveTime());
                if (callbackList != null) {
                    for (Object objCallback : callbackList) {
                        MediaCallback mediaCallback = (MediaCallback) objCallback;
                        mediaCallback.onMediaLoaded(loadedItem);
                    }
                }
            }
        }

        // release lock on loader thread
        cache.loaderThread = null;

        // check for waiting queue item on loader
        if (cache.pendingThread != null) {
            // A queued loader starts only after the earlier loader's results are applied, which
            // keeps one loader running at a time.
            cache.loaderThread = cache.pendingThread;
            cache.pendingThread = null;
            cache.loaderThread.start();
        }

    }

}
