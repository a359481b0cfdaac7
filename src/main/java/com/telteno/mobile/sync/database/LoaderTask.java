package com.telteno.mobile.sync.database;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Task for loading data to in-memory cache.
 */
final class LoaderTask implements Runnable {

    final ContentMediaHeapCache cache;
    final int position;

    /**
     * Creates a new LoaderTask instance.
     *
     * @param cache    calling cache object
     * @param position current coordinate position
     */
    LoaderTask(ContentMediaHeapCache cache, int position) {
        this.cache = cache;
        this.position = position;
    }

    @Override
    public final void run() {

        Set miniBatch = new HashSet();
        // The range is [position - windowSize/2, position + windowSize/2), clamped to 0 and
        // ids.length. For example, position 10 with windowSize 100 gives indices 0 to 59.
        for (int i = Math.max(position - (cache.windowSize / 2), 0);
             i < position + (cache.windowSize / 2) && i < cache.ids.length && i >= 0
                     && i < cache.ids.length; i++) {

            // Keys that are not positive are skipped unless marked for reload. Each marked key is
            // unmarked once it is batched.
            long itemKey = cache.ids[i];

            // Load items not yet cached or marked for reload
            if ((itemKey > 0) && (cache.cache.get(itemKey) == null) || cache.pendingIds.contains(itemKey)) {
                miniBatch.add(itemKey);
                cache.pendingIds.remove(itemKey);
            }
        }

        // Perform database request
        Set result = new HashSet();
        // Callbacks are copied and cleared before the query, so ones added during it wait for the
        // next load. Their timestamps are loaded as well.
        Map currentCallbacks = new HashMap();
        currentCallbacks.putAll(cache.pendingCallbacks);
        cache.pendingCallbacks.clear();

        // items with pending callbacks are loaded as well
        miniBatch.addAll(currentCallbacks.keySet());

        if (miniBatch.size() > 0) {
            // The alternate query wins when enabled. Otherwise the filtered query runs only when a
            // filter is set.
            if (cache.alternateQuery) {
                result.addAll(SyncDatabase.readListsByRowIds(miniBatch, cache.database));
            } else {
                if (cache.filter == null) {
                    result.addAll(SyncDatabase.getFilesByRowIds(miniBatch, cache.database));
                } else {
                    result.addAll(SyncDatabase.getListItemFiles(miniBatch, cache.database));
                }
            }
        }

        // update cache with postback
        Set dataSet = new HashSet();
        dataSet.addAll(result);
        // Results go back through the handler rather than touching the cache from this thread.
        cache.handler.post(new CallbackNotifier(cache, dataSet, currentCallbacks));
    }

}
