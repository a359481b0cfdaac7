/*
 * Handles the end of a document upload request. It records the outcome for analytics and in the
 * task's progress tracker, shows an error message on failure, and tells the notifier the task
 * failed or finished; failures are never retried here. Quota and other failures differ only in
 * that the latter also reports how far the bytes got. When the notifier returns false, queued
 * analytics events are flushed and the tracker is marked completed.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.UploadCommand;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;

/**
 * Callback for multiple different upload error and done cases.
 */
final class DocumentUploadCallback implements RequestListener {
    final DocumentUploadTask owner;

    DocumentUploadCallback(DocumentUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onRequestDone(BackendRequest response) {
        boolean failed = response.hasFailed();
        boolean done;

        if (failed) {
            // The failure is counted before its kind is known, so both failure branches share this
            // single count.
            owner.getStatusCallbacks().addProgress(owner.getTransferType(), 0, 1);

            BackendErrorInfo errors = ((BaseRequest) response).getErrorInfo();

            AnalyticsWrapper.queueUpload(ContentType.FILE_UNKNOWN, false, false);
            if (errors != null) {
                BaseRequest.handleError(errors.getCode());
            }

            if (ErrorMessages.isQuotaExceeded(errors)) {
                owner.getStatusCallbacks().addItemName(owner.getTransferType(),
                        ErrorMessages.getErrorMessage(owner.listener.getContext(), errors,
                                ItemKind.FILE));
                owner.listener.onTransferFailed(owner);

                owner.getStatusCallbacks().setFailed();

                done = !owner.notifier.failTask(owner);
            } else {
                // When the request is not an UploadCommand, progress falls back to 0 bytes of the
                // size read from the document provider.
                long totalSize = owner.fileSize;
                long uploadedBytes = 0;
                if (response instanceof UploadCommand) {
                    totalSize = ((UploadCommand) response).getTotalSize();
                    uploadedBytes = ((UploadCommand) response).getUploadedBytes();
                }
                owner.listener.onTransferFailed(owner);

                owner.getStatusCallbacks().addItemName(owner.getTransferType(),
                        ErrorMessages.getErrorMessage(owner.listener.getContext(), errors,
                                ItemKind.FILE));

                owner.onProgress(uploadedBytes, totalSize);

                owner.getStatusCallbacks().setFailed();

                done = !owner.notifier.failTask(owner);
            }
        } else {
            AnalyticsWrapper.queueUpload(ContentType.FILE_UNKNOWN, true, false);

            owner.getStatusCallbacks().addProgress(owner.getTransferType(), 1, 0);

            // With the id cleared, a later start of this task passes no upload id to FileUploader.
            owner.setUploadId((String) null);

            done = !owner.notifier.finishTask(owner);
        }

        // Analytics events are queued per request and flushed only here, once the notifier has
        // nothing left.
        if (done) {
            AnalyticsWrapper.flushUploadQueue();
            owner.getStatusCallbacks().setCompleted();
        }
    }
}
