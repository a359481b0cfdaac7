package com.telteno.mobile.sync.metadata;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs in a loop: query outdated ids, download them in batches, then query again. The loop ends
 * only when the query returns nothing, on failure, or on stop().
 */
public final class MetadataWorker implements OutdatedListener {
    /**
     * Filled by requestMetadata() and moved into priorityBatch by PriorityRunnable.
     */
    final Set priorityIds = new HashSet();
    final WorkerListener listener;
    private final Handler handler = new Handler();
    private boolean running = false;
    private final SQLiteDatabase database;
    private final FsioSessionWrapper backend;
    private final OutdatedQuery outdatedQuery;
    private MetadataDownloader downloader;
    Set priorityBatch = new HashSet();
    /**
     * Set while the journal brings in rows: the run that is going on makes one more round.
     */
    private boolean pendingUpdate = false;
    private boolean pendingJournalUpdate = false;

    public MetadataWorker(SQLiteDatabase database, FsioSessionWrapper backend, WorkerListener listener) {
        this.database = database;
        this.listener = listener;
        this.backend = backend;
        this.outdatedQuery = new OutdatedQuery(database, this);
    }

    public final void start() {
        Logger.debug(getClass().getSimpleName(), "start " + getClass().getName());
        // Does nothing while already running or when metadata sync is disabled.
        if (!running && SyncSettings.isMetadataSyncEnabled()) {
            running = true;
            fetchNext();
        }
    }

    public final void requestMetadata(String fileId) {
        if (OfflineState.isOffline()) {
            Logger.debug("MetadataWorker", "Were in offline mode, ignore priorizeWork call.");
        } else {
            priorityIds.add(fileId);
            // Debounce: every call drops the pending runnable and schedules a new one 100 ms
            // later. A burst of calls therefore gives one run with all the ids.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new PriorityRunnable(this), 100);
        }
    }

    public final void stop() {
        Logger.debug(getClass().getSimpleName(), "stop" + getClass().getName());
        // Cancels the request in flight. Clearing running lets the next start() begin again from
        // fetchNext().
        if (downloader != null) {
            downloader.cancelUpdate();
            downloader = null;
        }
        outdatedQuery.cancelQuery();
        running = false;
    }

    public final boolean isStopped() {
        return !running;
    }

    /**
     * True while a journal update waits for the running one to end.
     */
    public final boolean isJournalUpdateOngoing() {
        return pendingJournalUpdate;
    }

    public final void setPendingJournalUpdate() {
        pendingJournalUpdate = true;
    }

    /**
     * Asks for one more round of the outdated query once the current round has found nothing.
     */
    public final void setPendingUpdate() {
        pendingUpdate = true;
    }

    /**
     * A failed batch has stopped the worker. Unless offline, it starts again after a minute.
     */
    public final void handleMetadataError() {
        if (OfflineState.isOffline()) {
            Logger.debug("MetadataWorker", "Offline, metadata update not restarted.");
        } else {
            handler.postDelayed(new PriorityRunnable(this), 60000);
        }
    }

    /**
     * Continue working by calling for fresh outdated info for files.
     */
    final void fetchNext() {
        // Priority ids are served before the next outdated query. The copy goes to the downloader
        // before the set is cleared.
        if (priorityBatch.isEmpty()) {
            outdatedQuery.runQuery();
        } else {
            Logger.debug("MetadataWorker", "Fetching priorized metadata count: " + priorityBatch.size());
            fetchMetadata(new HashSet(priorityBatch));
            priorityBatch.clear();
        }
    }

    @Override
    public final void onOutdatedResult(Set outdated) {
        Logger.debug("MetadataWorker", "onOutdatedMetadataQueryResult: " + outdated.size());
        // Rows written by a journal update meanwhile are looked for once more.
        if (outdated.isEmpty() && pendingUpdate) {
            pendingUpdate = false;
            pendingJournalUpdate = false;
            outdatedQuery.runQuery();
        } else if (outdated.isEmpty()) {
            // The only successful end of a run.
            Logger.debug(getClass().getSimpleName(), "metadata updated " + getClass().getName());
            stop();
            listener.onAllUpdated();
        } else {
            fetchMetadata(outdated);
        }
    }

    private void fetchMetadata(Set outdated) {
        Logger.debug(getClass().getSimpleName(), "fetchMetadata: " + getClass().getName() + ":" + outdated.size());
        // A new downloader for each set. It reports back through WorkerCallback.
        downloader = new MetadataDownloader(new WorkerCallback(this), backend, database);
        downloader.startUpdate(outdated);
    }
}
