/*
 * Builds the notification text and tap action for backup scanning from a shared progress state.
 * Each method switches on the current state, so the same object shows a phase-specific header
 * while scanning and an error dialog once the state is FAILED. The subtext shows the running item
 * count, or a preparing message until anything is counted.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.AutoBackupSettingsActivity;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.R;

/**
 * Status notification shown while a backup is scanning SMS, contacts and files.
 */
public final class ScanningNotification extends StatusNotification
{
	public ScanningNotification(ProgressSource progress)
	{
		super(progress);
	}

	@Override
	protected final PendingIntent getContentIntent(Context context)
	{
		Intent intent;
		// On FAILED, tapping opens an error dialog. Any other state opens the auto-backup settings
		// screen.
		switch (state.getState())
		{
			case FAILED:
				String dialogMsg = context.getString(R.string.NOTIFICATION_BACKUP_FAILED) + "\n";
				// Only the SMS and file phases add item names to the failure message; contact
				// scanning contributes none.
				dialogMsg += "\n" + state.getItemNames(SyncState.SCANNING_SMS);
				dialogMsg += "\n" + state.getItemNames(SyncState.SCANNING_FILES);

				intent = DialogActivity.createErrorIntent(context, dialogMsg);
				break;
			default:
				intent = new Intent(context, AutoBackupSettingsActivity.class);
				// CLEAR_TOP and NO_HISTORY are OR-ed onto the intent's existing flags, so flags
				// already set on it are kept.
				intent.setFlags(intent.getFlags()
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_HISTORY);
				break;
		}
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	@Override
	protected final String getHeaderText(Context context)
	{
		String header;
		switch (state.getState())
		{
			case FAILED:
				header = context.getString(R.string.NOTIFICATION_BACKUP_FAILED);
				break;
			case SCANNING_SMS:
				header = context.getString(R.string.NOTIFICATION_SMS_SCANNING_IN_PROGRESS);
				break;
			case SCANNING_FILES:
				header = context.getString(R.string.NOTIFICATION_FILE_SCANNING_IN_PROGRESS);
				break;
			case SCANNING_CONTACTS:
				header = context.getString(R.string.NOTIFICATION_CONTACT_SCANNING_IN_PROGRESS);
				break;
			// States not listed, including a completed scan, give an empty header.
			default:
				header = "";
				break;
		}
		return header;
	}
	
	@Override
	protected final String getDetailText(Context context)
	{
		return String.format(context.getString(R.string.NOTIFICATION_TAP_FOR_MORE_DETAILS));
	}

	@Override
	protected final String getSubText(Context context)
	{
		String text;
		// The count passed to every branch below is the one returned for a null state argument,
		// not a per-phase count.
		int count = state.getCount(null);
		if(count > 0)
		{
			switch (state.getState()) {
				case FAILED:
					text = context.getString(R.string.NOTIFICATION_TAP_FOR_MORE_DETAILS);
					break;
				case SCANNING_SMS:
					text = String.format(context.getString(R.string.NOTIFICATION_SCANNING_SMS_N_FOUND), count);
					break;
				case SCANNING_FILES:
					text = String.format(context.getString(R.string.NOTIFICATION_SCANNING_FILES_N_FOUND), count);
					break;
				case SCANNING_CONTACTS:
					text = String.format(context.getString(R.string.NOTIFICATION_SCANNING_CONTACTS_N_FOUND), count);
					break;
				default:
					text = "";
					break;
			}
		} else
			text = context.getString(R.string.NOTIFICATION_PREPARING); 

        return text;
	}
}
