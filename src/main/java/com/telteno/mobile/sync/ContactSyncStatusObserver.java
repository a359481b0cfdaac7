/*
 * Watches sync status changes for the backup account and mirrors the contacts authority's
 * automatic sync setting into the app's backup settings. Active and pending states are only
 * logged.
 */
package com.telteno.mobile.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.BackupSyncAccount;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

final class ContactSyncStatusObserver implements SyncStatusObserver
{
   final SyncApplication application;

   ContactSyncStatusObserver(SyncApplication application_)
   {
      application = application_;
   }

   @Override
   public final void onStatusChanged(int which) {
      // The account is fetched or created on every callback, and a null account means the change
      // is ignored.
      Account account = BackupSyncAccount.getOrCreateAccount(application.getApplicationContext());
      if(account != null) {
          // which is a bit mask, and the settings bit is tested first. For example, a callback
          // flagging settings together with active only updates the setting and never reaches the
          // active or pending logs.
          if ((which & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
              Logger.debug("SyncApplication", "Sync setting changed, check and set internal setting as well");
              // Reads the contacts authority's auto-sync flag and stores it as the backup-enabled
              // flag for CONTACTS.
              boolean sync = ContentResolver.getSyncAutomatically(account, "com.android.contacts");
              SyncSettings.setBackupEnabled(ContentType.CONTACTS, sync);

          } else if(ContentResolver.isSyncActive(account, "com.android.contacts")) {
              Logger.debug("SyncApplication", "Contact sync active");

          } else if(ContentResolver.isSyncPending(account, "com.android.contacts")) {
              Logger.debug("SyncApplication", "Contact sync pending");
          }
      }
   }
}
