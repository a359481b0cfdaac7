package com.telteno.mobile.sync.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory content cache.
 */
public final class ContentMediaHeapCache {

    final android.support.v4.util.LruCache cache = new android.support.v4.util.LruCache(2048);
    /**
     * IDs already cached but marked by evict for reload. LoaderTask queues them and removes them.
     */
    final Set pendingIds = new HashSet();
    final Handler handler = new Handler();
    /**
     * Maps a timestamp to its list of callbacks. It is concurrent because LoaderTask copies and
     * clears it on the loader thread while fetch and load add to it.
     */
    final Map pendingCallbacks = new ConcurrentHashMap();
    final SQLiteDatabase database;
    String filter;
    /**
     * Empty until load is called. Loader windows index into this array.
     */
    long[] ids = {};
    Thread loaderThread;
    Thread pendingThread;
    boolean alternateQuery;
    /**
     * The loader covers position ± windowSize/2, so the default 100 spans 50 on each side.
     */
    int windowSize = 100;
    private int lastPosition;
    ContentMedia currentMedia = null;

    /**
     * Creates a new memory cache instance.
     *
     * @param database database to use (not closed after use)
     */
    public ContentMediaHeapCache(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Sets the permanent user query filter.
     *
     * @param filter filter text
     */
    public final void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Enables alternate query method for fetching objects.
     */
    public final void enableAlternateQuery() {
        this.alternateQuery = true;
    }

    /**
     * Gets a cached item, if item not found, returns null.
     *
     * @param time media timestamp
     * @return ContentMedia instance
     */
    public final ContentMedia get(long time) {
        return (ContentMedia) cache.get(time);
    }

    /**
     * Gets a cached item.
     *
     * @param position      current position
     * @param time          media timestamp
     * @param mediaCallback callback for non-empty future result calls
     * @return ContentMedia instance (if object is not in cache, return null and loads entity from database)
     */
    public final ContentMedia fetch(int position, long time, MediaCallback mediaCallback) {
        ContentMedia media = (ContentMedia) cache.get(time);

        // An item marked for reload also gets the callback, so the caller hears about the fresh
        // copy.
        if ((media == null) || (pendingIds.contains(time))) {
            addCallback(time, mediaCallback);
        }

        // Reloads on a miss, or when the position jumps more than 30 from the last load. For
        // example, lastPosition 10 and position 50 reloads. Position 0 skips the jump check when
        // ids holds two or more entries.
        if ((media == null) ||
                (((position > 0 || ids.length < 2) && Math.abs(lastPosition - position) > 30))) {
            startLoader(position);
            lastPosition = position;
        }

        return media;
    }

    /**
     * Gets the instance of currently active media.
     *
     * @return current media
     */
    public final ContentMedia getCurrentMedia() {
        return currentMedia;
    }

    /**
     * Sets the currently active media instance
     *
     * @param currentMedia Active media instance
     */
    public final void setCurrentMedia(ContentMedia currentMedia) {
        this.currentMedia = currentMedia;
    }

    /**
     * Loads data into cache.
     *
     * @param idList        all media timestamps in current model
     * @param position      starting position of cache loading (for queue management)
     * @param time          timestamp to pass to callback when loaded
     * @param mediaCallback callback for non-empty future result calls
     */
    public final void load(long[] idList, int position, long time, MediaCallback mediaCallback) {
        ids = idList;
        addCallback(time, mediaCallback);
        startLoader(position);
    }

    /**
     * Adds a pending callback.
     *
     * @param time   media timestamp
     * @param mediaCallback callback instance
     */
    private void addCallback(long time, MediaCallback mediaCallback) {
        // Several callbacks for one timestamp pile up until the next loader takes them.
        List pos = (List) pendingCallbacks.get(time);
        if (pos == null) {
            pos = new ArrayList();
        }

        pos.add(mediaCallback);
        pendingCallbacks.put(time, pos);
    }

    /**
     * Set window size for queued loading tasks.
     * @param size size of window
     */
    public final void setWindowSize(int size) {
        // 0 selects the default. Any other size is doubled, so size 20 gives 40, which is 20 on
        // each side of the position.
        if (size == 0) {
            this.windowSize = 100;
        } else {
            this.windowSize = size * 2;
        }
    }

    /**
     * Starts new loader thread, or schedules loader if one is already scheduled.
     *
     * @param position starting position
     */
    private void startLoader(int position) {
        // Only one loader runs at a time. A request made while one is running replaces any queued
        // one, so only the latest position loads next, once CallbackNotifier finishes.
        if (loaderThread == null) {
            loaderThread = new LoaderThread(this, position);
            loaderThread.start();
        } else {
            pendingThread = new LoaderThread(this, position);
        }
    }

    /**
     * Marks cached items for reloading, or clears the whole cache.
     *
     * @param idList IDs to reload, or null to clear the cache
     */
    public final void evict(long[] idList) {

        // With a filter set, the whole cache is cleared even when IDs are given. Without one, only
        // IDs already cached are marked, and the rest load on their next miss.
        if (idList == null || filter != null) {
            Logger.info("ContentMediaHeapCache", "Clearing heap cache.");
            cache.evictAll();
        } else {
            for (long id : idList) {
                if (cache.get(id) != null) {
                    pendingIds.add(id);
                }
            }
        }

    }

}
