/*
 * Asks the task's notifier to retry a download; DownloadCallback posts it 60 seconds after a
 * connection shutdown.
 */
package com.telteno.mobile.sync.filetransfer;

final class RetryRunnable implements Runnable {
    final FileDownloadTask task;

    RetryRunnable(FileDownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.getNotifier().retryTask(task);
    }
}
