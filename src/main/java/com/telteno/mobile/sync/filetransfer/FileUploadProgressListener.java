/*
 * Turns upload byte counts into a progress fraction for the task's current item in the upload
 * ProgressTracker, using the local file's length when the reported total is below 1; the start
 * notification is ignored.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.backend.media.TransferController;

import java.io.File;

final class FileUploadProgressListener implements TransferController {
    final FileUploadTask task;
    final File file;

    FileUploadProgressListener(FileUploadTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public final void onProgress(long downloadedSize, long fileSize) {
        // When no file size is reported, use the length of the local file instead
        if(fileSize < 1)
            fileSize = file.length();

        final long totalSize = fileSize;
        final long bytesDone = downloadedSize;

        // For example, 30 of 120 bytes gives 0.25.
        task.getStatusCallbacks().setCurrentItem(task.getTransferType(), task.getName2(), (float) bytesDone / totalSize);
    }

    @Override
    public final void onUploadStarting() {
    }
}
