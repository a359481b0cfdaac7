/*
 * Builds the upload notification from a shared progress state. Its header, detail line and tap
 * action each switch on the current state. While uploading, it shows an "X of Y" header with the
 * current file name, and a tap offers to cancel. After a failure, a tap opens an error dialog. On
 * completion, it shows the uploaded file count.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;

/**
 * Status notification for file uploads.
 */
public final class UploadNotification extends StatusNotification
{
	public UploadNotification(ProgressSource progress)
	{
		super(progress);
	}

	@Override
	protected final PendingIntent getContentIntent(Context context)
	{
		Intent intent;
		switch (state.getState())
		{
			case FAILED:
				String dialogText = context.getString(R.string.NOTIFICATION_UPLOAD_FAILED);
				int failed = state.getFailedCount(SyncState.UPLOADING_FILES);
				// The count line and file names are added only when at least one upload failed.
				// With 3 failures the dialog shows the failure header, the files format filled
				// with 3, and the failed names.
				if(failed > 0) {
					dialogText += "\n" + String.format(
							context.getString(R.string.NOTIFICATION_X_FILES), failed);
					dialogText += "\n" + state.getItemNames(SyncState.UPLOADING_FILES) + "\n";
				}
				intent = DialogActivity.createErrorIntent(context, dialogText);
				break;
			case UPLOADING_FILES:
				intent = DialogActivity.createCancelUploadIntent(context);
				break;
			default:
				// States other than FAILED and UPLOADING_FILES open the main screen, with
				// CLEAR_TOP OR-ed onto the intent's existing flags.
				intent = new Intent(context, MainActivity.class);
				intent.setFlags(intent.getFlags()
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
		}
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	@Override
	protected final String getHeaderText(Context context)
	{
		String header;
		int current = state.getCurrentIndex();
		// The total passed to the progress header is the count returned for a null state argument.
		int total = state.getCount(null);
		String name = state.getCurrentName();
		
		switch (state.getState())
		{
			case FAILED:
				header = String.format(context.getString(R.string.NOTIFICATION_UPLOAD_FAILED));
				break;
			case UPLOADING_FILES:
				// The format receives three arguments in order: current index, total and current
				// file name.
				header = String.format(context.getString(R.string.NOTIFICATION_UPLOADING_X_OF_Y),
					current, total, name);
				break;
			case COMPLETED:
				header = String.format(context.getString(R.string.NOTIFICATION_UPLOAD_COMPLETE));
				break;
			default:
				header = "";
				break;
		}
		return header;
	}
	
	@Override
	protected final String getDetailText(Context context) {
		String rText;
		switch (state.getState()) {
			case FAILED:
				rText = String.format(context.getString(R.string.NOTIFICATION_TAP_FOR_MORE_DETAILS));
				break;
			case COMPLETED:
				// On completion the detail shows the count recorded for the uploading state. Any
				// other state except FAILED gives an empty detail line.
				rText = String.format(context.getString(R.string.NOTIFICATION_X_FILES), state.getCount(SyncState.UPLOADING_FILES));
				break;
			default:
				rText = "";
				break;
		}
		return rText;
	}
}
