package com.telteno.mobile.sync.backup.contacts;

import android.content.Context;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupListener;
import com.telteno.mobile.sync.backup.BackupLifecycle;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

/**
 * Drives one contact backup run: fetch journals, hand them to a ContactFetcherTask, then report
 * completion or failure to the listener given in start.
 *
 * Built with a session (the restore constructor), it instead drives a contact restore in two
 * steps: it first fetches the hashes of local contacts, then has the restore task page through
 * remote contacts and skip those already present. Progress and errors are relayed to the current
 * observer.
 */
public final class ContactBackupController implements ContactFetchListener, BackupLifecycle, JournalCallback
{
    private static final String TAG = ContactBackupController.class.getSimpleName();

    private ContactJournalFetchTask journalFetchTask;
    String accountName;
    BackupListener listener;
    ContactFetcherTask journalProcessor;
    private int progress;

    private ContactFetcherTask fetchTask;
    private FetchState state = FetchState.NOT_STARTED;
    /**
     * Null in a backup run, which is how the shared ContactFetchListener methods tell the two
     * roles apart.
     */
    private ContactRestoreTask restoreTask;

    private int restoredCount;
    private int totalCount;
    private JournalCallback mObserver;
    private final HashSet localContacts = new HashSet();
    private Exception lastError;

    /**
     * A backup run, as queued by the scanner service.
     */
    public ContactBackupController()
    {
    }

    /**
     * A restore of the contacts stored under pAccountName.
     */
    public ContactBackupController(Context pContext, String pAccountName,
                                   JournalCallback pObserver, FsioSessionWrapper sessionWrapper) {
        accountName = pAccountName;
        mObserver = pObserver;
        restoreTask = new ContactRestoreTask(pContext, pAccountName, this, sessionWrapper);
    }

    /**
     * This has a side effect. A pending start is consumed here, contacts are marked pending again,
     * and true is returned. Since stop sets that flag, the first call after stop returns true. The
     * user's contacts backup setting is only read.
     */
    @Override
    public final boolean isRunning()
    {
        if (SyncSettings.isPendingStart(ContentType.CONTACTS))
        {
            SyncSettings.setPendingStart(ContentType.CONTACTS, false);
            SyncSettings.setPendingChanges(ContentType.CONTACTS, true);
            return true;
        }
        return SyncSettings.isBackupEnabled(ContentType.CONTACTS);
    }

    @Override
    public final void start(Context context, BackupListener listener)
    {
        this.listener = listener;
        accountName = SyncSettings.getDeviceId();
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

    /**
     * Replays state to a newly attached observer: the current counts while a fetch runs, or the
     * stored error. A DONE or ERROR run is then set back to NOT_STARTED, so startFetch can be
     * called again.
     */
    public final void setObserver(final JournalCallback pObserver) {
        mObserver = pObserver;
        if (state.equals(FetchState.FETCH_REMOTE) || state.equals(FetchState.FETCH_LOCAL)) {
            Logger.debug(TAG, String.format("setObserver: mRestoredCount:%d " +
                    "mTotalCount:%d", restoredCount, totalCount));
            mObserver.onProgress(restoredCount, totalCount);
        }
        if (state.equals(FetchState.DONE)) {
            state = FetchState.NOT_STARTED;
        } else if (state.equals(FetchState.ERROR)) {
            mObserver.onError(lastError);
            state = FetchState.NOT_STARTED;
        }
    }

    public final void startFetch() {
        // Only one run at a time. A DONE or ERROR run must be cleared by setObserver or cancel
        // first.
        Assert.assertEquals(FetchState.NOT_STARTED, state);
        Logger.debug(TAG, "Starting to fetch local contacts");

        // Reset so a new observer does not see counts from the previous run.
        totalCount = 0;
        restoredCount = 0;

        fetchTask = new ContactFetcherTask(accountName, false, this);
        state = FetchState.FETCH_LOCAL;
        fetchTask.execute(new Void[]{null});
    }

    public final void cancel() {
        state = FetchState.NOT_STARTED;
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        if (restoreTask != null) {
            restoreTask.cancelPending();
        }
    }

    //----------------------------------------------------------
    // ContactFetchListener implementation
    //----------------------------------------------------------

    @Override
    public final void onFetchFailed(final ContactReadException pEx)
    {
        if (restoreTask == null)
        {
            BackupScannerService.getScanState().addItemName(SyncState.SCANNING_CONTACTS, pEx.getLocalizedMessage());
            BackupScannerService.getScanState().setFailed();
            listener.onScanFinished();
            return;
        }
        Logger.error(TAG, "Contact fetch failed, state: " + state + ", ex: " + pEx);
        // A local fetch failure is only expected while fetching local contacts. The error is kept
        // so an observer attached later still gets it through setObserver.
        Assert.assertTrue(state == FetchState.FETCH_LOCAL);
        state = FetchState.ERROR;
        lastError = pEx;
        mObserver.onError(pEx);
    }

    /**
     * A backup run saves the fetched contacts; a restore takes the hashes of the local contacts
     * and starts the remote lookup.
     */
    @Override
    public final void onContactsFetched(List contacts, List hashes)
    {
        if (restoreTask == null)
        {
            ContactBackupDBManager.saveChangedContacts(contacts);
            listener.onRequestNextScanner();
            return;
        }

        Assert.assertNotNull(hashes);

        // Results that arrive after cancel, or in any other state, are dropped.
        if (state != FetchState.FETCH_LOCAL) {
            return;
        }

        // The set is never cleared, so hashes from earlier fetches stay in it and the logged total
        // can exceed this batch.
        localContacts.addAll(hashes);

        Logger.debug(TAG, "Found: " + hashes.size() + " local contacts, total: " +
                localContacts.size());

        state = FetchState.FETCH_REMOTE;
        Logger.debug(TAG, "Starting remote lookup.");
        restoreTask.startRestore(localContacts);
    }

    /**
     * Only a backup run shows the count, in the scan state.
     */
    @Override
    public final void onProgress(int count)
    {
        if (restoreTask == null)
        {
            progress = count;
            BackupScannerService.getScanState().setState(SyncState.SCANNING_CONTACTS, progress);
        }
    }

    //----------------------------------------------------------
    // Observer implementation
    //----------------------------------------------------------

    @Override
    public final void onProgress(final int pRestored, final int pTotal) {
        Logger.debug(TAG, String.format("onSmsProgress: pCurrentCount:%d " +
                "pTotalCount:%d", pRestored, pTotal));

        restoredCount = pRestored;
        totalCount = pTotal;
        mObserver.onProgress(restoredCount, totalCount);
    }

    @Override
    public final void onBatchDone(final int pChanged) {
        // DONE holds until setObserver resets it.
        state = FetchState.DONE;
        restoredCount = pChanged;
        mObserver.onBatchDone(pChanged);
    }

    @Override
    public final void onError(final Exception pException) {
        state = FetchState.ERROR;
        lastError = pException;
        mObserver.onError(pException);
    }

    /**
     * Reads the restore task's running total. restoredCount is overwritten by onBatchDone with the
     * changed count.
     */
    public final int getRestoredCount() {
        return restoreTask.getCreatedCount();
    }
}
