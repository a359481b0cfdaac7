package com.telteno.mobile.sync.database;

/**
 * Thread template for the bulk loader mechanism.
 */
final class LoaderThread extends Thread {

    final ContentMediaHeapCache cache;

    /**
     * Creates new loader thread instance.
     *
     * @param cache    calling cache instance
     * @param position current cache position
     */
    public LoaderThread(ContentMediaHeapCache cache, int position) {
        // A Thread can be started only once, so each load needs a new instance wrapping its own
        // LoaderTask.
        super(new LoaderTask(cache, position));
        this.cache = cache;
    }

}
