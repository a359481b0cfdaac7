/*
 * Sync adapter for the contacts backup that acts only for the account whose name equals the stored
 * account email. When contacts backup is enabled and no fetch is in progress, it posts a
 * ContactsSyncRunnable to the main thread, which starts a ContactFetcherTask.
 * ContactsFetchCallback later compares the result with the stored hash and clears syncTask.
 */
package com.telteno.mobile.sync.backup;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.contacts.ContactFetcherTask;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Sync adapter that reads the contacts and starts a backup when they
 * have changed.
 */
public final class ContactsBackupSyncAdapter extends AbstractThreadedSyncAdapter {

  ContentResolver resolver;
  /**
   * Non-null while a contact fetch runs, so a sync arriving in the meantime starts no second
   * fetch.
   */
  ContactFetcherTask syncTask;

  public ContactsBackupSyncAdapter(Context context) {
    super(context, true);
    resolver = context.getContentResolver();
  }

  @Override
  public final void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult result) {
    Logger.debug("ContactsBackupSyncAdapter", "onPerformSync");
    SyncApplication.getAppContext();
    if (account.name.equals(SyncSettings.getAccountEmail())) {
      if (SyncSettings.isBackupEnabled(ContentType.CONTACTS)
             && syncTask == null) {
        // create task to read contacts from local storage
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ContactsSyncRunnable(this));
      }
    } else {
      Logger.error("ContactsBackupSyncAdapter", "Wrong account tried to perform sync: " + account.name);
    }
  }
}
