/*
 * Relays the downloader's callbacks to the worker. A finished set of batches moves the worker on
 * to its next fetch; a failure stops the worker and passes the error code to the worker's
 * listener.
 */
package com.telteno.mobile.sync.metadata;

import com.telteno.mobile.sync.util.Logger;

final class WorkerCallback implements MetadataCallback {
    final MetadataWorker worker;

    WorkerCallback(MetadataWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void onNextBatch() {
        worker.fetchNext();
    }

    @Override
    public final void onFailed(int errorCode) {
        Logger.warn(getClass().getSimpleName(), "onMetadataDownloadFailed: " + getClass().getName() + errorCode);
        // The worker is stopped before the listener is told, so the listener already sees
        // isStopped as true.
        worker.stop();
        worker.listener.onFailed(errorCode);
    }
}
