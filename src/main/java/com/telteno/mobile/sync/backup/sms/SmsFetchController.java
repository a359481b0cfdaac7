/*
 * Drives a restore check in three steps. SmsFetcherTask reads the hashes of local inbox messages,
 * then of sent messages, and the combined set goes to an SmsRestoreJournalTask that fetches the
 * remote journal. The FetchState field tracks the step: fetcher callbacks (SmsFetchListener)
 * advance the local steps, and journal callbacks (JournalCallback) report remote progress,
 * completion or error to the current SmsFetchObserver. startFetch requires NOT_STARTED; DONE and
 * ERROR return to it only through setObserver, and cancel forces it.
 */
package com.telteno.mobile.sync.backup.sms;

import java.util.HashSet;
import java.util.List;

import junit.framework.Assert;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.util.Logger;

public class SmsFetchController implements SmsFetchListener,
        JournalCallback {
    private final SmsRestoreJournalTask remoteBackup;
    private SmsFetchObserver observer;
    private SmsFetcherTask fetcher;
    private int restoredCount;
    private int totalCount;
    private final String ownerId;
    private static final String TAG = SmsFetchController.class
            .getSimpleName();
    /**
     * A set, so a hash found in both folders, or twice in one folder, is kept once.
     */
    private final HashSet fetchedMessages;
    private SmsException error;
    private FetchState state = FetchState.NOT_STARTED;

    public SmsFetchController(String ownerId,
            SmsFetchObserver observer,
            FsioSessionWrapper session) {
        this.ownerId = ownerId;
        this.observer = observer;
        remoteBackup = new SmsRestoreJournalTask(ownerId, this, session);
        fetchedMessages = new HashSet();
    }

    /**
     * Called when someone wants to set new state
     * observer.
     *
     * @param observer new state observer
     */
    public void setObserver(SmsFetchObserver observer) {
        this.observer = observer;
        // A new observer set mid-fetch gets the last known progress replayed at once. One set
        // after DONE only clears the state, while one set after ERROR gets onError before the
        // reset.
        if (state.equals(FetchState.FETCH_LOCAL_INBOX)
                || state.equals(FetchState.FETCH_LOCAL_SENT)
                || state.equals(FetchState.FETCH_REMOTE)) {
            Logger.debug(
                    TAG,
                    String.format(
                            "setObserver: mRestoredCount:%d mTotalCount:%d",
                            Integer.valueOf(this.restoredCount),
                            Integer.valueOf(this.totalCount)));
            this.observer.onJournalProgress(this.restoredCount,
                    this.totalCount);
        } else if (state.equals(FetchState.DONE)) {
            state = FetchState.NOT_STARTED;
        } else if (state.equals(FetchState.ERROR)) {
            this.observer.onError();
            state = FetchState.NOT_STARTED;
        }
    }

    public boolean isActive() {
        return state != FetchState.NOT_STARTED
                && state != FetchState.DONE
                && state != FetchState.ERROR;
    }

    public void startFetch() {
        // The assertion fails unless the controller is idle; see setObserver for how DONE and
        // ERROR get back to NOT_STARTED.
        Assert.assertEquals(FetchState.NOT_STARTED, state);

        Logger.debug(TAG, "Starting to fetch local inbox sms");
        totalCount = 0;
        restoredCount = 0;

        // false makes the fetcher collect message hashes rather than SmsEntry objects, so only
        // pFetchedSerialized is filled.
        fetcher = new SmsFetcherTask(ownerId, false, this);
        state = FetchState.FETCH_LOCAL_INBOX;
        fetcher.execute(
                new MailFolder[] { MailFolder.INBOX });
    }

    @Override
    public void onFetched(List<Object> pFetched,
            List<String> pFetchedSerialized) {
        Assert.assertNotNull(pFetchedSerialized);
        // The state tells which folder this result belongs to: after inbox the sent fetch starts,
        // and after sent the journal task takes the hashes.
        if (state == FetchState.FETCH_LOCAL_INBOX) {
            Logger.debug(TAG,
                    "Found from inbox: " + pFetchedSerialized.size()
                            + " messages");
            fetchedMessages.addAll(pFetchedSerialized);
            Logger.debug(TAG, "Starting to fetch local sent sms");
            fetcher = new SmsFetcherTask(ownerId, false, this);
            state = FetchState.FETCH_LOCAL_SENT;
            fetcher.execute(
                    new MailFolder[] { MailFolder.SENT });
        } else {
            Assert.assertEquals(FetchState.FETCH_LOCAL_SENT, state);
            fetchedMessages.addAll(pFetchedSerialized);
            Logger.debug(TAG,
                    "Found from sent: " + pFetchedSerialized.size()
                            + " messages, total: " + fetchedMessages.size());
            Logger.debug(TAG, "Starting to fetch local sent sms");

            state = FetchState.FETCH_REMOTE;
            // From here on, progress and the end of the fetch arrive through the JournalCallback
            // methods below.
            remoteBackup.setLocalHashes(fetchedMessages);
        }
    }

    @Override
    public void onProgress(Integer pProgress) {
        // noop
    }

    @Override
    public void onFailed(SmsException pEx) {
        Logger.error(TAG, "Sms fetch failed, state: " + state + ", ex: "
                + pEx);
        Assert.assertTrue(state == FetchState.FETCH_LOCAL_INBOX
                || state == FetchState.FETCH_LOCAL_SENT);
        // ERROR stays in place until setObserver or cancel resets it.
        state = FetchState.ERROR;
        this.error = pEx;
        observer.onError();
    }

    @Override
    public void onProgress(int pCurrentCount, int pTotalCount) {
        Logger.debug(
                TAG,
                String.format("onJournalProgress: pCurrentCount:%d pTotalCount:%d",
                        Integer.valueOf(pCurrentCount), Integer.valueOf(pTotalCount)));
        // Saved so setObserver can replay the latest numbers to a later observer.
        restoredCount = pCurrentCount;
        totalCount = pTotalCount;
        observer.onJournalProgress(restoredCount, totalCount);
    }

    @Override
    public void onBatchDone(int pCount) {
        Logger.debug(TAG, String.format(
                "onSmsRetrievedFromFsio: pCount%d, old mRestoredCount:%d, mTotalCount:%d", pCount,
                restoredCount, totalCount));
        // The journal's final count replaces the progress value before the observer is told.
        restoredCount = pCount;
        state = FetchState.DONE;
        observer.onRetrieved(restoredCount);
    }

    public void cancel() {
        if (fetcher != null) {
            fetcher.cancel(true);
        }
        if (remoteBackup != null) {
            remoteBackup.cancelPending();
        }
        // Cancelling resets straight to NOT_STARTED, so startFetch can run again, and the observer
        // gets onCancelled even if nothing was running.
        state = FetchState.NOT_STARTED;
        observer.onCancelled();
    }

    @Override
    public void onError(Exception pEx) {
        state = FetchState.ERROR;
        observer.onError();
    }
}
