/*
 * Reacts to the contacts backup switch. It stores the enabled flag, turns automatic sync for the
 * contacts authority on or off for the backup account to match, and then reapplies the activity's
 * backup settings. When contacts are switched on while the device-wide automatic sync setting is
 * off, it also shows a two-button prompt whose answer goes to MasterSyncPromptListener.
 */
package com.telteno.mobile.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.widget.CompoundButton;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.util.SyncSettings;

final class ContactsCheckedListener implements CompoundButton.OnCheckedChangeListener {
   final AutoBackupSettingsActivity activity;

   ContactsCheckedListener(AutoBackupSettingsActivity outer) {
      this.activity = outer;
   }

   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      SyncSettings.setBackupEnabled(ContentType.CONTACTS, isChecked);

      if (!isChecked) {
         // disable account sync for contacts
         Account account = BackupSyncAccount.getOrCreateAccount(activity.getApplicationContext());
         // The account may be null, so sync is only changed when an account exists and its current
         // flag differs from the wanted one.
         if (account != null && ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
         }
      } else {

         if (!ContentResolver.getMasterSyncAutomatically()) {
            AutoBackupSettingsActivity outer = activity;
            String timestamp = String.valueOf(System.currentTimeMillis());
            String title = outer.self.getString(R.string.AUTO_BACKUP_ENABLE_APP_SYNC_TITLE_ANDROID);
            String text = outer.self.getString(R.string.AUTO_BACKUP_ENABLE_APP_SYNC_MESSAGE_ANDROID);
            String yes = outer.self.getString(R.string.OK);
            String no = outer.self.getString(android.R.string.cancel);
            // After the prompt is requested, the code below still turns on contacts sync for the
            // account and marks pending changes, whatever the user answers.
            SyncDialog.showTwoButtonDialog(outer.self, timestamp, title, text, yes, no, new MasterSyncPromptListener(this));
         }

         // enable account sync for contacts
         Account account = BackupSyncAccount.getOrCreateAccount(activity.getApplicationContext());
         if (account != null && !ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
         }
         // run backup first time
         SyncSettings.setPendingChanges(ContentType.CONTACTS, true);
      }
      // Runs for both branches, only after the enabled flag and account sync have been updated.
      AutoBackupSettingsActivity.applyBackupSettings(activity);
   }
}
