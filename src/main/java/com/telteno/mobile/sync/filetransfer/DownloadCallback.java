/*
 * Handles the end of a download request for one FileDownloadTask and picks one of four outcomes:
 * success, a delayed retry, a permanent failure or a paused state. On success the temp file is
 * renamed to the destination, optionally media-scanned, and the listener is told. On failure the
 * temp file is deleted and an error message is added to the download ProgressTracker. retryCount,
 * handler2 and retryRunnable are state shared with FileDownloadTask, and unless a retry is
 * scheduled the notifier is told the task has finished.
 */
package com.telteno.mobile.sync.filetransfer;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.FileDownloadRequest;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

final class DownloadCallback implements RequestListener {
    final FileDownloadTask task;
    final Context context;

    DownloadCallback(FileDownloadTask task, Context context) {
        this.task = task;
        this.context = context;
    }
    
    @Override
    public final void onRequestDone(BackendRequest request) {
        boolean failed = request.hasFailed();
        if (failed) {
            AnalyticsWrapper.queueDownload(task.item.type, false);

            // This shadows the context field with the application context; the success branch
            // below still uses the field from the constructor for the media scan.
            Context context = SyncApplication.getAppContext();
            IOException e = request.getFailure();

            BackendErrorInfo errMsgObject = null;
            String errorCustomMsg = context.getString(R.string.NOTIFICATION_DOWNLOAD_FAILED);

            // Error info, and the message built from it, exist only for a FileDownloadRequest;
            // other request types keep the generic download-failed text.
            if (request instanceof FileDownloadRequest)
            {
                errMsgObject = ((FileDownloadRequest)request).getErrorInfo();
                errorCustomMsg = ErrorMessages
                        .getErrorMessage(context, errMsgObject, ItemKind.FILE);
            }

            boolean isConnectionTimeOut = false;
            if( e != null )
            {
                String exceptionMsg = e.getMessage();
                if( exceptionMsg != null && exceptionMsg.contains( "Connection already shutdown") )
                {
                    // Post-increment compares the old count, so shutdowns seen at counts 0, 1 and
                    // 2 schedule retries, and later ones are handled as ordinary failures.
                    if( task.retryCount++ < 3 )
                        isConnectionTimeOut = true;
                }
            }

            boolean isRemotlyDeleted = false, isMalicious = false, httpForbidden = false, notScanned = false;
            if (errMsgObject != null)
            {
                int errCode = errMsgObject.getCode();
                // Each code check is a separate if, so the last matching check sets the message;
                // access denied, tested last, overrides the others.
                if( errCode == 115 ) {
                    isRemotlyDeleted = true;
                    errorCustomMsg = context.getString(R.string.ERROR_FILE_DOES_NOT_EXIST);
                }
                if( errCode == 127 ) {
                    isMalicious = true;
                    errorCustomMsg = context.getString(R.string.ERROR_MALICIOUS_FILE);
                }

                if (errCode == 126 ) {
                    notScanned = true;
                    errorCustomMsg = context.getString(R.string.ERROR_MALWARE_SCANNING_INCOMPLETE);
                }

                if( BaseRequest.isAccessDenied(errCode) ) {
                    httpForbidden = true;
                    errorCustomMsg = context.getString(R.string.ERROR_ACCESS_DENIED);
                }

                // Add the failed item to the main list of the files being processed.
                task.getStatusCallbacks().addItemName(task.getTransferType(), errorCustomMsg);
            }
            else
            {
                // Without error info the message comes from the IOException, and a scheduled retry
                // adds no entry, so a retried item is not listed as failed.
                if( !isConnectionTimeOut )
                    task.getStatusCallbacks().addItemName(task.getTransferType(),
                        ErrorMessages.getErrorMessage(task.listener.getContext(), request.getFailure()));
            }

            // On a connection shutdown, retry after 60 seconds
            if( isConnectionTimeOut ) {
                // The early return skips the finishTask call at the end, leaving the task to
                // RetryRunnable, which FileDownloadTask.cancel can remove.
                task.handler2.postDelayed(task.retryRunnable, 60000);
                
                if (task.tempFile.exists()) {
                    task.tempFile.delete();
                }
                // Skip the failure handling below.
                return;
            } else if (isRemotlyDeleted || isMalicious || httpForbidden || notScanned) {
                // A success counts (1, 0) in addProgress, so this counts one item in the second
                // slot before failing the task and removing it from the notifier.
                task.getStatusCallbacks().addProgress(task.getTransferType(), 0, 1);
                task.notifier.failTask(task);
                
                task.notifier.removeTask(task);
                task.getStatusCallbacks().setFailed();
            } else {
                // Any other failure reports how far the download got and pauses: 40 of 100 written
                // bytes gives onProgress(40, 100); other request types report 0 bytes.
                long totalbytesDone = 0;
                long totalSize = task.item.size;

                if (request instanceof FileDownloadRequest) {
                    totalbytesDone = ((FileDownloadRequest)request).getBytesWritten();

                }
                  
                task.onProgress(totalbytesDone, totalSize);
                task.getStatusCallbacks().setPaused();
            }
            
            if (task.tempFile.exists()) {
                task.tempFile.delete();
            }
        } 
        else {
            task.getStatusCallbacks().addProgress(task.getTransferType(), 1, 0);

            // The temp file sits in the destination's folder, so this is a rename within one
            // directory; a failed rename is only logged and the download still counts as
            // completed.
            if (task.tempFile.exists() && !task.tempFile.renameTo(task.destinationFile)) {
                Logger.error(FileDownloadTask.TAG, "rename failed: " + task.tempFile + " -> " + task.destinationFile);
            }

            if (task.scanMedia) {
                MediaScannerConnection.scanFile(context,
                        new String[] { task.destinationFile.getAbsolutePath() }, null, null);
            }

            task.listener.onTransferCompleted(task);
            AnalyticsWrapper.queueDownload(task.item.type, true);
        }

        if (!task.notifier.finishTask(task)) {
            AnalyticsWrapper.flushDownloadQueue();
            task.getStatusCallbacks().setCompleted();
        }
    }
}
