/*
 * Handles the end of an upload request for a FileUploadTask. A failure counts one failed item,
 * queues an analytics event for the file's content type, adds an error message and tells the
 * listener; for errors other than quota, it also records how far the upload got. A success counts
 * one finished item and clears the upload ID. In both cases the notifier is told, and a false
 * reply flushes upload analytics and completes the status.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.UploadCommand;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.backup.cache.BackupItem;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.File;

final class UploadCallback implements RequestListener {
    final FileUploadTask task;
    final File file;

    UploadCallback(FileUploadTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public final void onRequestDone(BackendRequest request) {
        boolean ok = !request.hasFailed();
        boolean failed = !ok;

        if (failed) {
            task.getStatusCallbacks().addProgress(task.getTransferType(), 0, 1);

            // The finished request must be a BaseRequest; any other type throws here.
            BaseRequest reqImpl = (BaseRequest)request;

            BackendErrorInfo errMsgObject = reqImpl.getErrorInfo();

            // Analytics events here and below are skipped for backup items; the content type comes
            // from the file extension.
            if (!(task instanceof BackupItem)) {
                final String ext = StringUtils.getExtension(file.getName());
                final ContentType contentType = ContentTypeRegistry.getContentType(ext);

                AnalyticsWrapper.queueUpload(contentType, false, false);
            }

            if (errMsgObject != null)
            {
                BaseRequest.isAccessDenied(errMsgObject.getCode());
            }
            
            // For a quota error no byte progress is recorded, so the task's counts stay as last
            // reported.
            if (ErrorMessages.isQuotaExceeded(errMsgObject)) {
                // Add the failed item to the main list of the files being processed.
                task.getStatusCallbacks().addItemName(task.getTransferType(),
                        ErrorMessages.getErrorMessage(task.listener.getContext(), errMsgObject, ItemKind.FILE));
                task.listener.onTransferFailed(task);
                task.getStatusCallbacks().setFailed();
            } else {
                // Add the failed item to the main list of the files being processed.
                task.listener.onTransferFailed(task);
                task.getStatusCallbacks().addItemName(task.getTransferType(), ErrorMessages
                        .getErrorMessage(task.listener.getContext(), errMsgObject, ItemKind.FILE));

                // Falls back to the local file length and 0 bytes when the request is not an
                // UploadCommand.
                long totalBytes = file.length();
                long bytesDone = 0;

                if (reqImpl instanceof UploadCommand) {
                    final UploadCommand uc = (UploadCommand)reqImpl;
                    totalBytes = uc.getTotalSize();
                    bytesDone = uc.getUploadedBytes();
                }
                // Through FileUploadTask.onProgress, this stores the counts, notifies the listener
                // and copies the upload ID.
                task.onProgress(bytesDone, totalBytes);
                task.getStatusCallbacks().setFailed();
            }
        } else {
            if (!(task instanceof BackupItem)) {
                final String ext = StringUtils.getExtension(file.getName());
                final ContentType contentType = ContentTypeRegistry.getContentType(ext);

                AnalyticsWrapper.queueUpload(contentType, true, false);
            }
            task.getStatusCallbacks().addProgress(task.getTransferType(), 1, 0);
            // Clearing the ID means a later start of this task begins without one.
            task.setUploadId(null);
        }


        // Failures go to failTask and successes to finishTask; a false reply triggers the flush
        // and completion.
        if (failed ? !task.notifier.failTask(task) : !task.notifier.finishTask(task)) {
            if (!(task instanceof BackupItem)) {
                AnalyticsWrapper.flushUploadQueue();
            }
            task.getStatusCallbacks().setCompleted();
        }
    }
}
