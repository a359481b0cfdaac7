/*
 * Runnable posted to the main thread that creates a ContactFetcherTask for the device name, stores
 * it as the adapter's syncTask and executes it.
 */
package com.telteno.mobile.sync.backup;

import com.telteno.mobile.sync.backup.contacts.ContactFetcherTask;
import com.telteno.mobile.sync.util.SyncSettings;

final class ContactsSyncRunnable implements Runnable {
  final ContactsBackupSyncAdapter adapter;
  
  ContactsSyncRunnable(ContactsBackupSyncAdapter adapter) {
    this.adapter= adapter;
  }
  
  @Override
  public final void run() {
    adapter.syncTask = new ContactFetcherTask(SyncSettings.getDeviceName(), false,
          new ContactsFetchCallback(adapter));
    adapter.syncTask.execute((Void) null);
  }
}
