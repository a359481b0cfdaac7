/*
 * Relays upload progress for one backup file: each tick passes the byte count to the task's
 * listener and a done/total fraction plus the byte count to the backup progress tracker. When the
 * upload starts, the uploader's session id is stored on the task and in the backup cache.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.backend.media.FileUploader;
import com.telteno.mobile.backend.media.TransferController;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.notification.BackupProgress;

import java.io.File;

final class BackupProgressListener implements TransferController {
    final BackupUploadTask task;

    final File file;

    final FileUploader request;

    BackupProgressListener(BackupUploadTask task, File file, FileUploader uploadCmd) {
        this.task = task;
        this.file = file;
        this.request = uploadCmd;
    }

    @Override
    public final void onProgress(long done, long total) {
        // A total below one falls back to the file's length on disk. For example, 500 bytes done
        // with total 0 on a 2,000-byte file gives 0.25.
        if (total < 1) {
            total = file.length();
        }

        task.listener.onBytesTransferred(done);

        float progress = (float) done / total;

        task.getStatusCallbacks().setCurrentItem(task.getTransferType(), task.getName2(), progress);
        ((BackupProgress) task.getStatusCallbacks()).setBytesDone(done);
    }

    @Override
    public final void onUploadStarting() {
        // Save upload session id to db
        task.setUploadId(request.getUploadId());
        BackupCacheManager.markUploadStarted(task);
    }
}
