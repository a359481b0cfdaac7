package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

/**
 * Task for fetching contact journals and storing the contacts in the local DB
 */
public final class ContactJournalFetchTask extends ContactJournalProcessor
{
  public ContactJournalFetchTask(String journal,
                                 JournalCallback callback,
                                 FsioSessionWrapper session)
  {
    super(journal, callback, session);
  }
  
  /**
   * Clearing lastId and maxId makes the fetch start from the beginning.
   */
  public final void restart()
  {
    this.lastId = null;
    this.maxId = null;
    this.requestNext();
  }
  
  @Override
  protected final void onJournalComplete()
  {
    Logger.debug("ContactFsioRetrieverTask", "All contact journals fetched. New journal MAX: " + this.maxId);
    SyncSettings.setContactJournalMax(this.maxId);
  }
  
  /**
   * Returns true when nothing new exists: keyed rows are kept, reset to state 1, and 0 contacts
   * are reported. Otherwise the table is cleared and journals are fetched.
   */
  @Override
  protected final boolean isSingleFetch()
  {
    // See if journal MAX has increased since last backup.
    // If not, reset backup state without fetching the journals.
    if(maxId != null && maxId <= SyncSettings.getContactJournalMax())
    {
      ContactBackupDBManager.resetBackupState(false);
      Logger.debug("ContactFsioRetrieverTask", "Journal MAX not increased (" + maxId + ") No need to fetch contact journals.");
      // Report 0 new contacts
      this.callback.onBatchDone(0);
      return true;
    }
    else
    {
      ContactBackupDBManager.resetBackupState(true);
      return false;
    }
  }
  
  @Override
  protected final void onContactsReady(List valids)
  {
    // Each page is stored before the next one is requested.
    ContactBackupDBManager.insertContacts(valids);
    this.requestNext();
  }
}
