/*
 * Reports one failed transfer when posted by FileTransferTask.onError: it adds a readable error
 * message to the task's ProgressTracker and marks it failed, then tells the notifier and finally
 * the listener. Because it runs through the handler, this happens after startTransfer has
 * returned.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.sync.ErrorMessages;

import java.io.IOException;

final class FailureNotifier implements Runnable {
    final FileTransferTask task;
    final IOException failure;

    FailureNotifier(FileTransferTask task, IOException failure) {
        this.task = task;
        this.failure = failure;
    }

    @Override
    public final void run() {

        // Add the failed item to the main list of the files being processed.
        task.getStatusCallbacks().addItemName(task.getTransferType(), ErrorMessages
                .getErrorMessage(task.listener.getContext(), failure));
        task.getStatusCallbacks().setFailed();
        
        task.notifier.failTask(task);
        task.listener.onTransferFailed(task);
    }
}
