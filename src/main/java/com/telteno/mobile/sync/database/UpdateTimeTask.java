package com.telteno.mobile.sync.database;

/**
 * Task for refreshing content update time and starting a refresh.
 */
final class UpdateTimeTask implements Runnable {

    final CacheWindow folder;

    /**
     * Creates new UpdateTimeTask
     * @param folder folder instance
     */
    UpdateTimeTask(CacheWindow folder) {
        this.folder = folder;
    }

    @Override
    public final void run() {
        // Stamped before the refresh starts, so this marks when the refresh was requested.
        folder.lastUpdateTime = System.currentTimeMillis();
        folder.startRefresh();
    }

}
