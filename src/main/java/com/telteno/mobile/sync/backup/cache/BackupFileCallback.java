/*
 * Flags a content category as having pending changes and starts a backup when a queued scanned
 * file has finished writing. BackupFolderObserver creates one instance per queued file, carrying
 * the file's category and the application.
 */
package com.telteno.mobile.sync.backup.cache;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.SyncSettings;

final class BackupFileCallback implements ScanListener {
    final ContentType category;
    final SyncApplication application;
    final BackupFolderObserver observer;

    BackupFileCallback(final BackupFolderObserver pObserver,
                       ContentType category, SyncApplication app) {
        observer = pObserver;
        this.category = category;
        application = app;
    }

    @Override
    public final void onWriteFinished() {
        SyncSettings.setPendingChanges(category, true);
        application.getBackupController().startBackup(application);
    }
}
