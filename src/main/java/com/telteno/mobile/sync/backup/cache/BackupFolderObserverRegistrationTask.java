/*
 * Creates and starts folder observers for the image and video scan roots on a background thread,
 * then hands them to a BackupListener. doInBackground first creates one BackupFolderObserver per
 * root in a map keyed by BackupFolder, then starts each one. It checks for cancellation after
 * every step. When cancelled, it stops every observer created so far and empties the map.
 * onPostExecute passes the map to the listener.
 */
package com.telteno.mobile.sync.backup.cache;

import android.os.AsyncTask;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public final class BackupFolderObserverRegistrationTask
        extends AsyncTask<Object, Object,
        HashMap> {

    /**
     * Filled on the worker thread and read in onPostExecute; AsyncTask orders the two, so no
     * locking is used.
     */
    private final HashMap observers = new HashMap();
    private final BackupListener callback;

    @Override
    protected final HashMap doInBackground(Object[] params) {

        Logger.debug("BackupFolderObserverRegistrationTask",
                "Registering BackupFolderObservers task start...");
        // Scan roots are built for image and video content only.
        final List<BackupFolder> roots = FileScanner.buildScanRoots(
                new ContentType[]{ContentType.MEDIA_IMAGE, ContentType.MEDIA_VIDEO});

        if (stopIfCancelled()) {
            return null;
        }

        // All observers are created before any is started, so a cancel during this loop leaves
        // nothing watching.
        for (final Iterator<BackupFolder> it = roots.iterator(); it.hasNext(); ) {
            BackupFolder folder = it.next();
            final String path = folder.getPath();
            BackupFolderObserver observer = new BackupFolderObserver(path);
            observers.put(folder, observer);

            if (stopIfCancelled()) {
                return null;
            }
        }

        // finally launch observers
        for (final Iterator it = observers.values().iterator(); it.hasNext(); ) {
            BackupFolderObserver observer = (BackupFolderObserver) it.next();
            // startWatching walks the whole directory tree under the root, so this loop can take
            // long. Cancellation is checked after each root.
            observer.startWatching();

            if (stopIfCancelled()) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(final HashMap result) {
        super.onPostExecute(result);
        Logger.debug("BackupFolderObserverRegistrationTask",
                "...registering BackupFolderObservers task done.");
        callback.setBackupFolderObservers(observers);
    }

    public BackupFolderObserverRegistrationTask(final BackupListener pCallback) {
        super();
        Assert.assertNotNull(pCallback);
        callback = pCallback;
    }

    /**
     * Returns true when the task is cancelled, after stopping every observer in the map and
     * clearing it, so the caller can return at once.
     */
    private boolean stopIfCancelled() {
        if (isCancelled()) {
            for (Iterator it = observers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                ((BackupFolderObserver) entry.getValue()).stopWatching();
            }
            observers.clear();
            Logger.debug("BackupFolderObserverRegistrationTask",
                    "...registering BackupFolderObservers task cancelled.");
            return true;
        }

        return false;
    }
}
