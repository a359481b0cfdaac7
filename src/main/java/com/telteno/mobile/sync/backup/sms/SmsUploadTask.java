/*
 * Uploads one batch of pending SMS entries as a single backend request, and SmsUploadCallback
 * handles the reply. The tracker and state fields are package-visible so that the callback can
 * update progress for this batch.
 */
package com.telteno.mobile.sync.backup.sms;

import android.content.Context;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.messages.MessageBatch;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupItem;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

import java.util.List;

import org.json.JSONException;

public class SmsUploadTask extends FileTransferTask implements BackupItem
{
	private final List messages;

	final ProgressTracker progressTracker = BackupService.getProgress();
	final SyncState uploadType = SyncState.BACKING_UP_SMS;

	public SmsUploadTask(final List messages)
	{
		super(null, null);
		this.messages = messages;
	}

	@Override
	public final void startTransfer(final FsioSessionWrapper session, final Context ctx)
	{
		// A cancelled task sends nothing and reports nothing.
		if (!cancelled)
		{
			try
			{
				final MessageBatch batch = new MessageBatch(messages);
				session.sendRequest(new BaseRequest(batch), new SmsUploadCallback(this));
			}
			catch (final JSONException e)
			{
				// A serialization error counts as one failure for the whole batch, however many
				// messages it holds.
				reportFailure();
				e.printStackTrace();
			}
		}
	}

	final void reportFailure()
	{
		AnalyticsWrapper.queueUpload(ContentType.SMS, false, true);
		progressTracker.addProgress(uploadType, 0, 1);
	}

	@Override
	public final FileTransferTask getTransferTask()
	{
		return this;
	}

	@Override
	protected final ProgressTracker getStatusCallbacks()
	{
		// Fetched on each call, while progressTracker was taken once when the task was built.
		return BackupService.getProgress();
	}

	@Override
	protected final SyncState getTransferType()
	{
		return SyncState.BACKING_UP_SMS;
	}

}
