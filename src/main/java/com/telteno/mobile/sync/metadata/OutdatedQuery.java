package com.telteno.mobile.sync.metadata;

import android.database.sqlite.SQLiteDatabase;

/**
 * MetadataWorker uses OutdatedQuery to look up files with outdated
 * metadata.
 * 
 * Use runQuery() and cancelQuery() to start/stop querying; the result is
 * reported through the OutdatedListener-interface.
 */
public final class OutdatedQuery {
    final SQLiteDatabase database;
    OutdatedQueryTask task = null;
    final OutdatedListener listener;

    public OutdatedQuery(SQLiteDatabase database, OutdatedListener listener) {
        this.database = database;
        this.listener = listener;
    }
    
    public final void cancelQuery() {
        if (task != null) {
            // cancel(false) does not interrupt a running query. Clearing task makes onPostExecute
            // drop the result.
            task.cancel(false);
            task = null;
        }
    }

    final void runQuery() {
        // AsyncTask instances run only once, so each query gets a new task.
        task = new OutdatedQueryTask(this);
        task.execute();
    }
}
