/*
 * Reacts to the wizard's backup checkbox. Turning it on while Android's global auto-sync is off
 * asks the user to enable it. In every case, the backup account's automatic contact sync is set to
 * match the checkbox.
 */
package com.telteno.mobile.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.widget.CompoundButton;

import com.telteno.mobile.sync.backup.BackupSyncAccount;

final class SyncToggleListener implements CompoundButton.OnCheckedChangeListener {
    
	final AutoBackupWizardActivity activity;

	SyncToggleListener(AutoBackupWizardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		boolean masterSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
		//If the global auto-sync setting is off, show the dialog about enabling it.
		if(isChecked && masterSyncAutomatically == false){
			// The current time in milliseconds serves as the dialog tag, so each prompt gets its
			// own tag rather than replacing an earlier one.
			SyncDialog.showTwoButtonDialog(activity.hostActivity, String.valueOf(System.currentTimeMillis()),
				activity.hostActivity.getString(R.string.AUTO_BACKUP_ENABLE_APP_SYNC_TITLE_ANDROID),
				activity.hostActivity.getString(R.string.AUTO_BACKUP_ENABLE_APP_SYNC_MESSAGE_ANDROID),
				activity.hostActivity.getString(R.string.OK), activity.hostActivity.getString(android.R.string.cancel),
				new ContactSyncPromptListener(this));
		}

		//Ensure contact sync of the backup account follows the checkbox.
		Account syncAccount = BackupSyncAccount
				.getOrCreateAccount(activity.getApplicationContext());
		// A null account skips the contact sync step.
		if (null != syncAccount) {
			boolean contactManagerEnabled = ContentResolver.getSyncAutomatically(syncAccount,
					ContactsContract.AUTHORITY);

			// Writing only on a difference avoids a redundant setSyncAutomatically call. The write
			// happens even while the enable-sync prompt is still open.
			if (contactManagerEnabled != isChecked) {
				ContentResolver.setSyncAutomatically(syncAccount, ContactsContract.AUTHORITY, isChecked);
			}
		}
	}
}
