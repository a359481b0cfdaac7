package com.telteno.mobile.sync.backup.contacts;

import android.content.Context;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

/**
 * Drives a contact restore in two steps: it first fetches the hashes of local contacts, then has
 * the restore task page through remote contacts and skip those already present. Progress and
 * errors are relayed to the current observer.
 */
public class ContactBackupController implements ContactFetchListener, JournalCallback {

    private static final String TAG = ContactBackupController.class.getSimpleName();

    private final String accountName;

    public ContactBackupController(Context pContext, String pAccountName,
                                   JournalCallback pObserver, FsioSessionWrapper sessionWrapper) {
        accountName = pAccountName;
        mObserver = pObserver;
        restoreTask = new ContactRestoreTask(pContext, pAccountName, this, sessionWrapper);
        localContacts = new HashSet();
    }

    private ContactFetcherTask fetchTask;
    private FetchState state = FetchState.NOT_STARTED;
    private final ContactRestoreTask restoreTask;

    private int restoredCount;
    private int totalCount;
    private JournalCallback mObserver;
    private final HashSet localContacts;
    private ContactReadException lastError;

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
    public final void onLocalContactsFetched(List contacts, List hashes) {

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

    @Override
    public final void onCountUpdate(final int pCount) {
    }

    @Override
    public final void onFetchFailed(final ContactReadException pEx) {
        Logger.error(TAG, "Contact fetch failed, state: " + state + ", ex: " + pEx);
        // A local fetch failure is only expected while fetching local contacts. The error is kept
        // so an observer attached later still gets it through setObserver.
        Assert.assertTrue(state == FetchState.FETCH_LOCAL);
        state = FetchState.ERROR;
        lastError = pEx;
        mObserver.onError(pEx);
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
