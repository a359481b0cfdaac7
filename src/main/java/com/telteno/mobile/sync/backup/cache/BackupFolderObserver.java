/*
 * Watches a directory tree by attaching one DirectoryObserver to each readable, non-hidden
 * directory and handling the debounced events they route back through onEvent. startWatching walks
 * the tree with an explicit stack and registers each observer in watchers, keyed by path.
 * stopWatching stops all of them and empties the map. onEvent starts a backup when a directory is
 * created or moved in. It queues new, moved-in or fully written files of backup-enabled types with
 * BackupCacheManager. The queued file's BackupFileCallback also starts a backup. The Handler that
 * DirectoryObserver posts to comes from the application.
 */
package com.telteno.mobile.sync.backup.cache;

import android.os.FileObserver;
import android.os.Handler;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public final class BackupFolderObserver extends FileObserver {

    private final String path;
    private final int mask;
    private boolean watching;
    private boolean running;
    /**
     * Maps each watched directory path to its DirectoryObserver. EventDispatchRunnable adds
     * entries when directories are created or moved in and removes them when they are deleted or
     * moved away.
     */
    final HashMap watchers;
    private ObserverCallback callback;
    /**
     * The application's Handler, on which each DirectoryObserver posts its delayed
     * EventDispatchRunnable.
     */
    final Handler handler;

    public BackupFolderObserver(final String pPath) {
        this(pPath, FileObserver.ALL_EVENTS);
    }

    private BackupFolderObserver(final String pPath, int pMask) {
        super(pPath, pMask);
        path = pPath;
        mask = pMask;
        watching = true;
        watchers = new HashMap();
        running = false;
        handler = ((SyncApplication) SyncApplication.getAppContext()).getHandler();
    }

    @Override
    public final void startWatching() {

        // Only the per-directory observers are started, not the superclass watch on the root
        // itself, so events reach onEvent through EventDispatchRunnable.
        watchRecursively(path);
        running = true;
    }

    /**
     * Walks the tree depth-first with a stack rather than by recursion, so deep trees don't grow
     * the call stack. Each visited directory gets its own observer, stored under its path.
     */
    final void watchRecursively(final String pPath) {

        Stack pathStack = new Stack();
        pathStack.push(pPath);

        while (!pathStack.empty()) {
            String currentPath = (String) pathStack.pop();
            File directory = new File(currentPath);

            // A directory is skipped only when it is both hidden and unreadable.
            if (directory.isHidden() && !directory.canRead()) {
                continue;
            }

            File[] children = directory.listFiles();

            DirectoryObserver observer = new DirectoryObserver(this, currentPath, mask);
            if (watching) {
                observer.startWatching();
            }
            watchers.put(currentPath, observer);

            // A null or empty listing still leaves the directory's observer registered; only the
            // descent stops.
            if (children == null || children.length <= 0) {
                continue;
            }

            for (int i = 0; i < children.length; ++i) {
                File child = children[i];
                String name = child.getName();

                // Hidden or unreadable subdirectories are not descended into, and the "." and ".."
                // checks keep the walk from looping on such entries.
                if (child.isDirectory() && !child.isHidden() && child.canRead()
                        && !name.equals(".") && !name.equals("..")) {
                    pathStack.push(child.getPath());
                }
            }
        }
    }

    @Override
    public final void stopWatching() {
        // Stops every registered directory observer before clearing the map, so none keeps
        // delivering events.
        for (Iterator it = watchers.values().iterator(); it.hasNext(); ) {
            DirectoryObserver fileObserver = (DirectoryObserver) it.next();
            fileObserver.stopWatching();
        }
        watchers.clear();
        running = false;
    }

    @Override
    public final void onEvent(final int pEvent, final String pPath) {
        Logger.debug("BackupFolderObserver", "onEvent: " + pEvent + " : " + pPath);

        // Events are dropped while BackupService reports no pending changes.
        if (!BackupService.hasPendingChanges()) {
            return;
        }

        File file = new File(pPath);
        // Paths that no longer exist or cannot be read are ignored. DELETE and MOVED_FROM events
        // forwarded by EventDispatchRunnable therefore end here, since the file is gone from that
        // path.
        if (!file.exists() || !file.canRead()) {
            return;
        }

        if (callback != null) {
            ObserverCallback current = callback;
        }

        SyncApplication app = (SyncApplication) SyncApplication.getAppContext();

        // A created or moved-in directory triggers a whole backup run instead of per-file queuing.
        // Any other directory event is dropped.
        if (file.isDirectory()) {
            if ((pEvent == FileObserver.CREATE) || (pEvent == FileObserver.MOVED_TO)) {
                app.getBackupController().startBackup(app);
            }
            return;
        }

        // Only creation, move-in and finished writes queue a file, and only when backup is enabled
        // for the file's resolved content type.
        if ((pEvent == FileObserver.CREATE)
                || (pEvent == FileObserver.MOVED_TO) || (pEvent == FileObserver.CLOSE_WRITE)) {

            ContentType contentType = ContentTypeRegistry.getContentType(file);

            if (!SyncSettings.isBackupEnabled(contentType)) {
                return;
            }

            BackupCacheManager.queueScannedFile(file.getAbsolutePath(), contentType, new BackupFileCallback(this, contentType, app));
        }
    }
}
