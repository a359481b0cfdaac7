/*
 * Decides what happens after each backup upload request ends. A quota error is reported and sets
 * the backup-wide over-quota flag. Other failures save the upload id, then either schedule a retry
 * or record the file as failed. A success clears the id and marks the file backed up in the cache.
 * The task then goes back to its notifier through retryTask, failTask or finishTask. When failTask
 * or finishTask returns false, when quota is exceeded, or when the listener has aborted, the final
 * success and failure counts go to the listener.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.UploadCommand;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.NonRepeatableRequestException;

final class BackupUploadCallback implements RequestListener {
	final BackupUploadTask task;

	BackupUploadCallback(BackupUploadTask task) {
		this.task = task;
	}

	@Override
	public final void onRequestDone(BackendRequest request) {
		boolean failed = request.hasFailed();

		boolean done;

		boolean retry = false;

		if (failed) {

			// errors may be null: handleError runs only when an error is present, while
			// isQuotaExceeded and getErrorMessage receive it either way.
			BackendErrorInfo errors = ((BaseRequest) request).getErrorInfo();
			if (errors != null) {
				BaseRequest.handleError(errors.getCode());
			}
			if (ErrorMessages.isQuotaExceeded(errors)) {
				task.getStatusCallbacks().addItemName(task.getTransferType(),
						ErrorMessages.getErrorMessage(task.listener.getContext(), errors,
								ItemKind.FILE));

				task.listener.onTransferFailed(task);
				task.getStatusCallbacks().addProgress(task.getTransferType(), 0, 1);

				BackupService.setQuotaExceeded(true);
			} else {

				IOException exception = request.getFailure();
				
				// Storing the uploader's id on the task and in the cache lets a later attempt
				// built from the cache entry hand the same id to FileUploader.start.
				if (task.request != null) {
					// Update upload id
					String id = task.request.getUploadId();

					task.setUploadId(id);

					// Save upload session id to db
					BackupCacheManager.markUploadStarted(task);
				}

				// Only a SocketTimeoutException, or a ClientProtocolException caused by
				// NonRepeatableRequestException, is retried, and only while retryCount is below 2.
				// Counts 0 and 1 retry and count 2 fails, so a file gets at most three attempts.
				if (exception instanceof ClientProtocolException) {
					if (exception.getCause() instanceof NonRepeatableRequestException
							|| exception instanceof SocketTimeoutException) {
						if (task.retryCount < 2) {
							retry = true;
						} else {
							retry = false;
						}
					} else {
						retry = false;
					}
				}
				else if (exception instanceof SocketTimeoutException) {
					if (task.retryCount < 2) {
						retry = true;
					} else {
						retry = false;
					}
				}
				else {
					 retry = false;
				}

				if (!retry) {
					task.listener.onTransferFailed(task);
					task.getStatusCallbacks().addItemName(task.getTransferType(), 
							ErrorMessages.getErrorMessage(task.listener.getContext(), errors,
									ItemKind.FILE));

					// Failure progress uses the UploadCommand's uploaded and total bytes when the
					// request is one; otherwise it shows 0 bytes of the file's current length on
					// disk.
					long totalSize = new File(task.pendingFile.getPath()).length();
					long uploadedBytes = 0;
					if (request instanceof UploadCommand) {
						totalSize = ((UploadCommand) request).getTotalSize();
						uploadedBytes = ((UploadCommand) request).getUploadedBytes();
					}
					task.onProgress(uploadedBytes, totalSize);
				}
			}
		} else {
			// Clear upload id as upload was completed successfully
			task.setUploadId((String) null);
			
			task.listener.onTransferCompleted(task);

			task.getStatusCallbacks().addProgress(task.getTransferType(), 1, 0);

			// Only the success path calls markBackedUp; a failure at most records the upload id
			// through markUploadStarted.
			BackupCacheManager.markBackedUp(task.pendingFile);
		}

		// On abort the notifier is skipped entirely, so no retry, fail or finish is recorded and
		// the queue ends here with the current counts.
		if (task.listener.isAborted()) {
			int success = task.getStatusCallbacks().getCount(task.getTransferType());
			int failedCount = task.getStatusCallbacks().getFailedCount(task.getTransferType());
			task.listener.onQueueFinished(task, success, failedCount);
		} else {
			// The quota flag is static on BackupService, so once any upload has set it, every
			// later callback ends the queue without consulting the notifier.
			if (BackupService.isQuotaExceeded()) {
				done = true;
			}
			else if (failed) {
				if (retry) {
					task.retryCount = task.retryCount + 1;
					task.notifier.retryTask(task);
					done = false;
				} else {
					task.getStatusCallbacks().addProgress(
							task.getTransferType(), 0, 1);
					done = !task.notifier.failTask(task);
				}
			} else {
				done = !task.notifier.finishTask(task);
			}
			
			if (done) {
				int success = task.getStatusCallbacks().getCount(task.getTransferType());
				int failedCount = task.getStatusCallbacks().getFailedCount(task.getTransferType());
				task.listener.onQueueFinished(task, success, failedCount);
			}
		}
	}
}
