/*
 * Turns byte counts from a download into a progress fraction for the task's current item in the
 * download ProgressTracker, using the item's size when the reported total is below 1.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.sync.util.ProgressListener;

final class DownloadProgressListener implements ProgressListener {
    final FileDownloadTask task;

    DownloadProgressListener(FileDownloadTask task) {
        this.task = task;
    }

    @Override
    public final void onProgress(long downloadedSize, long fileSize) {
        // When no file size is reported, use the size of the item instead
        if(fileSize < 1)
            fileSize = task.item.size;

        final long totalSize = fileSize;
        // Float division: 25 of 100 gives 0.25, and a zero total gives NaN or Infinity rather than
        // an exception.
        task.getStatusCallbacks().setCurrentItem(task.getTransferType(), task.destinationFile.getName(),
                (float) downloadedSize / (float) totalSize);
    }
}
