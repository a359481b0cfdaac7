/*
 * Listener for a contact fetch started by ContactsSyncRunnable. It starts a backup only when the
 * fetched contacts differ from the last backed-up set, judged by the list's hash code. On every
 * outcome it clears the adapter's syncTask so that the next sync can fetch again.
 */
package com.telteno.mobile.sync.backup;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.contacts.ContactFetchListener;
import com.telteno.mobile.sync.backup.contacts.ContactReadException;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

final class ContactsFetchCallback implements ContactFetchListener {
  final ContactsBackupSyncAdapter adapter;
  
  ContactsFetchCallback(ContactsBackupSyncAdapter adapter) {
    this.adapter= adapter;
  }

  @Override
  public final void onContactsFetched(List nativeData, List contacts) {
    if (contacts.hashCode() != SyncSettings.getContactsHash()) {
      Logger.debug("ContactsBackupSyncAdapter", "contacts have changed, start backup");
      // The new hash is stored before the backup starts, so a later sync with unchanged contacts
      // starts no further backup, even if this one fails.
      SyncSettings.setContactsHash(contacts.hashCode());
      SyncSettings.setPendingChanges(ContentType.CONTACTS, true);
      BackupController scanner = (BackupController) ((SyncApplication) SyncApplication.getAppContext())
              .getBackupController();
      scanner.startBackup(SyncApplication.getAppContext());
    } else {
      Logger.debug("ContactsBackupSyncAdapter", "contacts have not changed");
    }
    // cleanup
    adapter.syncTask = null;
  }

  @Override
  public final void onFetchFailed(ContactReadException error) {
    Logger.verbose("ContactsBackupSyncAdapter", "onContactFetchFailed");
    adapter.syncTask = null;
  }

  @Override
  public final void onProgress(int progress) {
  }
}
