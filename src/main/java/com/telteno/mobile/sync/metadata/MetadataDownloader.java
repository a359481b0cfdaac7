package com.telteno.mobile.sync.metadata;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.metadata.BatchMetadataRequest;
import com.telteno.mobile.backend.metadata.MetadataRequest;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads metadata for items from server in batches and persists the
 * result.
 *
 * Use startUpdate() and cancelUpdate() to start/stop downloading and inform through
 * MetadataCallback-interface about the downloads progress.
 */
public final class MetadataDownloader implements RequestListener {
    /**
     * Notified once the id set given to startUpdate() has been fully handled, or with onFailed()
     * on the first failure.
     */
    protected final MetadataCallback listener;
    private final FsioSessionWrapper backend;
    final SQLiteDatabase database;
    /**
     * Ids still to request. startUpdate() fills it with a copy, so removing sent batches never
     * changes the caller's set.
     */
    private Set pendingFiles;
    private MetadataRequest batch;
    private BatchMetadataRequest currentRequest;
    private List batchItems = new ArrayList();

    public MetadataDownloader(MetadataCallback listener, FsioSessionWrapper aBackend, SQLiteDatabase database) {
        this.backend = aBackend;
        this.listener = listener;
        this.database = database;
    }

    /**
     * Called when a metadata request has finished, success or failure.
     */
    @Override
    public final void onRequestDone(BackendRequest baseResponse) {
        Logger.debug("MetadataDownloader", "requestDone");
        // Cleared before handling the result, so cancelUpdate() after this point has no request to
        // cancel.
        currentRequest = null;
        if (baseResponse.isSuccessful()) {
            BatchMetadataRequest typedResponse = (BatchMetadataRequest)baseResponse;
            Logger.debug("MetadataDownloader", "insertToCache: count of files: " + typedResponse.getRequestCount());
            // The batch is written to the database off the main thread. That task calls
            // updateNext(), so the next batch is sent only after the previous one has been stored.
            new MetadataBatchTask(this).execute(typedResponse);
        } else {
            Logger.warn("MetadataDownloader", "request failed");
            baseResponse.getFailure();
            listener.onFailed(baseResponse.getResponseCode());
        }
    }

    /**
     * Downloads metadata for one batch of items and saves it to cache, then calls back updateNext(),
     * or informs the client each item in the list has updated metadata.
     */
    final void updateNext() {
        Logger.debug("MetadataDownloader", "updateNext");
        // Takes up to 100 ids per request. For example, 250 ids go out as 100, 100 and 50, and the
        // fourth call finds the set empty.
        batchItems = new ArrayList();
        for(final Object item: pendingFiles) {
            batchItems.add(item);
            // at most 100 items per batch request
            if (batchItems.size() == 100) {
                break;
            }
        }
        if (!batchItems.isEmpty()) {
            Logger.debug("MetadataDownloader", "updateNext: count " + batchItems.size());
            // Ids leave the pending set before the request is sent, so a failed request is not
            // retried by this downloader.
            pendingFiles.removeAll(batchItems);
            batch = new MetadataRequest(batchItems);
            currentRequest = new BatchMetadataRequest(batch);
            backend.sendRequest(currentRequest, this);
        } else {
            Logger.debug("MetadataDownloader", "updateNext: no more files to update.");
            // Also reached at once when startUpdate() gets an empty set.
            listener.onNextBatch();
        }
    }

    /**
     * Cancels only the network request in flight. A MetadataBatchTask already started still runs
     * and then calls updateNext().
     */
    final void cancelUpdate() {
        Logger.debug("MetadataDownloader", "cancel");
        BatchMetadataRequest request = currentRequest;
        if (request != null) {
            backend.cancelRequest(request);
        }
    }
    
    /**
     * Called to start downloading metadata for a list of files.
     */
    public final void startUpdate(Set files) {
        Logger.debug("MetadataDownloader", "startUpdate : count " + files.size());
        pendingFiles = new HashSet(files);
        updateNext();
    }
}
