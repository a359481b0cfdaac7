/*
 * Finds the files with outdated metadata on a background thread and passes the set to the owning
 * query's listener. A count runs first, so the list query is skipped when nothing is outdated and
 * an empty set is returned instead. onPostExecute drops the result if the task was cancelled or
 * the query has cleared its task.
 */
package com.telteno.mobile.sync.metadata;

import android.os.AsyncTask;

import com.telteno.mobile.sync.database.SyncDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the outdated files and fetches them for updating.
 */
final class OutdatedQueryTask extends AsyncTask<Void, Void, Set> {

    final OutdatedQuery query;
    private int count = 0;

    OutdatedQueryTask(OutdatedQuery query) {
        this.query = query;
    }

    /**
     * Get the files with outdated metadata.
     */
    @Override
    protected final Set doInBackground(Void... params) {
        Set outdated = null;
        // If cancelled before this point, outdated stays null; AsyncTask then calls onCancelled
        // instead of onPostExecute, so the null does not reach the listener.
        if (!isCancelled()) {
            count = SyncDatabase.countMissingMetadata(query.database);

            if (count <= 0) {
                outdated = new HashSet();
            } else {
                outdated = SyncDatabase.getMissingMetadata(query.database, System.currentTimeMillis());
            }
        }
        return outdated;
    }

    @Override
    protected final void onPostExecute(Set outdated) {
        super.onPostExecute(outdated);
        // cancelQuery sets query.task to null, so a result arriving after a cancel is discarded
        // here.
        if (isCancelled() || (query.task == null)) {
            query.cancelQuery();
        } else {
            query.listener.onOutdatedResult(outdated);
        }
    }

}
