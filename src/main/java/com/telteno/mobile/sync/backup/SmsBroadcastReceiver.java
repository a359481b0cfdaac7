/*
 * Receives incoming-SMS broadcasts and, when SMS backup is enabled, marks SMS as having pending
 * changes and asks the application's backup controller to start a backup.
 */
package com.telteno.mobile.sync.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

public class SmsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("SmsBroadcastReceiver", "SMS received");
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			if (SyncSettings.isBackupEnabled(ContentType.SMS)) {
				// The pending flag is set before startBackup, so a scan or backup started by that
				// call finds it set.
				SyncSettings.setPendingChanges(ContentType.SMS, true);
				((SyncApplication) SyncApplication.getAppContext()).getBackupController().startBackup(
                        SyncApplication.getAppContext());
			}
		}
	}

}
