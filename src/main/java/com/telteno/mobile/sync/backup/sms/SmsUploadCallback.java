/*
 * Handles the backend reply to one SmsUploadTask batch. It records each message's outcome in the
 * database, in analytics and in the progress tracker, then tells the listener when the queue is
 * done.
 */
package com.telteno.mobile.sync.backup.sms;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.util.Logger;

final class SmsUploadCallback implements RequestListener
{

	final SmsUploadTask task;

	SmsUploadCallback(final SmsUploadTask task)
	{
		this.task = task;
	}

	@Override
	public final void onRequestDone(final BackendRequest request)
	{
		if (request.hasFailed())
		{
			// When the request as a whole fails, the task is reported failed and the method
			// returns before finishTask, so no per-item counts are added.
			task.listener.onTransferFailed(task);
			return;
		}

		final BaseRequest r = (BaseRequest) request;
		for (int i = 0; i < r.getRequestCount(); i += 1)
		{
			final ApiRequest item = r.getRequest(i);
			final BatchResult result = item.getResult();
			if (result.isSuccessful())
			{
				AnalyticsWrapper.queueUpload(ContentType.SMS, true, true);
				// A success moves that message's row to state 3, so the state 2 query no longer
				// returns it.
				SmsDbManager.markUploaded((SmsEntry) item.getItem());
				task.progressTracker.addProgress(task.uploadType, 1, 0);
			}
			else
			{
				Logger.error("SmsAutoUploadTask", "Sms upload failed: " + result.getMessage());
				String errorMessage = ErrorMessages.getErrorMessageForCode(task.listener.getContext(), result.getCode(),
				        ItemKind.SMS);
				task.getStatusCallbacks().addItemName(task.uploadType, errorMessage);
				// Each failed item adds one to the failed count and its error text to the status
				// list.
				task.reportFailure();
			}
		}

		// the queue end is reported once the notifier has no task left
		if (!task.notifier.finishTask(task))
		{
			final int succesful = task.progressTracker.getCount(task.uploadType);
			final int failed = task.progressTracker.getFailedCount(task.uploadType);
			task.listener.onQueueFinished(task, succesful, failed);
		}
	}

}
