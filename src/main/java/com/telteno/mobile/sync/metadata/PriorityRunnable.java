/*
 * Runs on the worker's handler, either after requestMetadata or after the error delay. It moves
 * the queued ids into the priority batch and starts the worker, which fetches that batch before
 * running the outdated query.
 */
package com.telteno.mobile.sync.metadata;

import com.telteno.mobile.sync.util.Logger;


final class PriorityRunnable implements Runnable {
    final MetadataWorker worker;

    PriorityRunnable(MetadataWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        Logger.debug("MetadataWorker", "Start work on priority items.");
        worker.priorityBatch.addAll(worker.priorityIds);
        worker.priorityIds.clear();
        // If the worker is already running, start does nothing; the batch is then picked up at the
        // next fetchNext.
        worker.start();
    }
}
