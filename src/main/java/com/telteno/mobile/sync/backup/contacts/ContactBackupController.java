package com.telteno.mobile.sync.backup.contacts;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupListener;
import com.telteno.mobile.sync.backup.BackupLifecycle;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

/**
 * Drives one contact backup run: fetch journals, hand them to a JournalProcessor, then report
 * completion or failure to the listener given in start.
 */
public final class ContactBackupController implements ContactFetchListener, BackupLifecycle
{
    private ContactJournalFetchTask journalFetchTask;
    String accountName;
    BackupListener listener;
    JournalProcessor journalProcessor;
    private int progress;

    /**
     * This has a side effect. A pending start is consumed here, contacts backup is switched on,
     * and true is returned. Since stop sets that flag, the first call after stop returns true.
     */
    @Override
    public final boolean isRunning()
    {
        if (SyncSettings.isPendingStart(ContentType.CONTACTS))
        {
            SyncSettings.setPendingStart(ContentType.CONTACTS, false);
            SyncSettings.setEnabled(ContentType.CONTACTS, true);
            return true;
        }
        return SyncSettings.isEnabled(ContentType.CONTACTS);
    }

    @Override
    public final void start(Context context, BackupListener listener)
    {
        this.listener = listener;
        accountName = SyncSettings.getAccountIdentifier();
        // The application context must be a SyncApplication, or this cast throws.
        journalFetchTask = new ContactJournalFetchTask(accountName, new ContactJournalCallback(this),
                ((SyncApplication) context.getApplicationContext()).getApiClient());
        journalFetchTask.restart();
    }

    @Override
    public final void stop()
    {
        if (journalFetchTask != null)
        {
            journalFetchTask.cancelPending();
        }

        if (journalProcessor != null)
        {
            journalProcessor.cancel(true);
        }

        // Marks contacts for restart so the next isRunning call re-enables them.
        SyncSettings.setPendingStart(ContentType.CONTACTS, true);
    }

    @Override
    public final void onError(ContactReadException e)
    {
        BackupScannerService.getScanState().addItemName(SyncState.SCANNING_CONTACTS, e.getLocalizedMessage());
        BackupScannerService.getScanState().setFailed();
        listener.onFailed();
    }

    @Override
    public final void onContactsFetched(List contacts, List updatedContacts)
    {
        ContactBackupDBManager.saveChangedContacts(contacts);
        listener.onComplete();
    }

    @Override
    public final void onCountFetched(int count)
    {
        progress = count;
        BackupScannerService.getScanState().setCount(SyncState.SCANNING_CONTACTS, progress);
    }

}
