package com.telteno.mobile.sync.database;

/**
 * Task for loading media IDs into the cache.
 */
final class IdLoadTask implements Runnable {

    final CacheWindow folder;
    final long[] ids;
    final int position;

    /**
     * Creates a new IdLoadTask instance.
     *
     * @param folder   calling folder
     * @param ids      list of media IDs
     * @param position collection position
     */
    IdLoadTask(CacheWindow folder, long[] ids, int position) {
        this.folder = folder;
        this.ids = ids;
        this.position = position;
    }

    @Override
    public final void run() {

        // A refresh ID of 0 applies the IDs at once. Otherwise they are applied only after the
        // item cache has loaded that ID, through IdRefreshCallback.
        long refreshId = folder.getIdForPosition(ids, position);
        if (refreshId != 0) {
            folder.itemCache.load(ids, position, refreshId, new IdRefreshCallback(this));
        } else {
            CacheWindow.applyRowIds(folder, ids);
        }

    }

}
