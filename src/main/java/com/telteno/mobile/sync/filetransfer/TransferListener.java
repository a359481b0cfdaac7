package com.telteno.mobile.sync.filetransfer;

import android.content.Context;

/**
 * Owner of a transfer queue, told by its tasks how each transfer ends.
 */
public interface TransferListener {

    /**
     * Context for error texts.
     */
    Context getContext();

    /**
     * The transfer ended part way; the task can be started again to go on.
     */
    void onTransferPaused(FileTransferTask task);

    void onTransferCompleted(FileTransferTask task);

    void onTransferFailed(FileTransferTask task);

    /**
     * The queue has run empty; count and failed are the totals of the batch.
     */
    void onQueueFinished(FileTransferTask task, long count, long failed);

    void onBytesTransferred(long bytesDone);

    /**
     * True when the owner no longer wants the queue to go on.
     */
    boolean isAborted();
}
