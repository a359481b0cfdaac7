package com.telteno.mobile.sync.database;

import com.telteno.mobile.sync.util.Logger;

/**
 * Task for refreshing CacheWindow content.
 */
final class RefreshTask implements Runnable {

    /**
     * Refreshes one window on behalf of a CacheWindow. It checks the folder path and mode again
     * before applying, because the window may have changed since the task was created.
     */
    final CacheWindow folder;
    final boolean foldered;
    final String folderPath;
    final int position;
    final String selection;
    final boolean useIdsQuery;
    final boolean forceRefresh;

    /**
     * Creates a new RefreshTask instance.
     *
     * @param folder       folder to refresh
     * @param foldered     if this folder is foldered
     * @param folderPath   path of the folder
     * @param position     update position in list
     * @param selection    selection parameters
     * @param useIdsQuery  use IDs query for this task
     * @param forceRefresh refresh flag passed to the IDs query
     */
    RefreshTask(CacheWindow folder, boolean foldered, String folderPath,
                int position, String selection, boolean useIdsQuery, boolean forceRefresh) {
        this.folder = folder;
        this.foldered = foldered;
        this.folderPath = folderPath;
        this.position = position;
        this.selection = selection;
        this.useIdsQuery = useIdsQuery;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {

        try {

            // In foldered mode the position offset is the file count of folderPath under the
            // current filters. Otherwise it is always 0.
            if (foldered) {
                if (folder.collectionsMode || folder.parentFolder != null) {
                    Logger.d(folder.getLogTag(),
                            "Foldered mode is set at the same time with collections" +
                                    folder.collectionsMode);
                }
                folder.positionOffset = SyncDatabase.countFilesCompiled(
                        folder.database, folderPath, folder.getFilters());
            } else {
                folder.positionOffset = 0;
            }

            long[] ids = null;
            boolean queried = false;

            // A device folder takes its IDs from backup point rows, and a null result falls back
            // to the folder query. A null from the IDs query still counts as queried, so nothing
            // is applied.
            if (folder.folder != null && folder.folder.isDeviceFolder()) {
                ids = SyncDatabase.getBackupPointRowIds(folder.folder.devicePath);
                queried = ids != null;
            } else if (useIdsQuery) {
                ids = CacheWindow.fetchCollectionIds(folder, folder.database, position, forceRefresh);
                queried = true;
            }

            // fall back to the folder query
            if (!queried) {
                ids = CacheWindow.fetchRowIds(
                        folder, folder.database, folderPath, foldered,
                        folder.getFilters(), position, folder.sizeLimit, selection
                );
            }

            if (ids != null) {
                // Applied only if path and mode still match, so IDs for a folder the window has
                // left are dropped.
                if (folderPath.equals(folder.getFolderPath()) &&
                        (foldered == folder.isSourcesMode())) {
                    CacheWindow.postRowIds(folder, ids, position);
                } else {
                    Logger.info(folder.getLogTag(), "Folder not same when refresh started. Do not update.");
                }
            }

        } catch (Exception e) {
            Logger.e(folder.getLogTag(), "run failed: " + e);
        }

    }

}
