/*
 * Writes the results of one batch metadata response to the database off the main thread, then lets
 * the downloader continue. doInBackground walks every sub-request. Successful items are collected
 * by path and inserted; failed ones are collected by request id and marked with state 2.
 * onPostExecute runs on the main thread. It calls updateNext on the downloader for the next batch,
 * or reports error 10001 to the downloader's listener if either write threw.
 */
package com.telteno.mobile.sync.metadata;

import android.database.SQLException;
import android.os.AsyncTask;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.metadata.BatchMetadataRequest;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class MetadataBatchTask extends AsyncTask<BatchMetadataRequest, Void, Void> {

    final MetadataDownloader downloader;
    private Map metadataById;
    private SQLException error = null;

    MetadataBatchTask(MetadataDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    protected final Void doInBackground(BatchMetadataRequest... baseResponses) {
        // Only the first argument is read; the downloader executes this task with a single
        // response.
        BatchMetadataRequest typedResponse = baseResponses[0];
        metadataById = new HashMap();
        Set failedItems = new HashSet();
        for(int i = 0; i < typedResponse.getRequestCount(); i++) {
            ApiRequest batchOp = typedResponse.getRequest(i);
            BatchResult response = batchOp.getResult();
            Logger.debug("MetadataDownloader", "Processing response for: "
                    + batchOp.getId());
            if (response.isSuccessful()) {
                final ContentMedia metadata = (ContentMedia)response.getItem();
                if (metadata == null) {
                    Logger.warn("MetadataDownloader", "ContentMedia at batch operation response was null.");
                } else {
                    // Keyed by path, so if two items share a path only the last one is inserted.
                    metadataById.put(metadata.path, metadata);
                }
            } else {
                Logger.warn(
                        "MetadataDownloader",
                        "Metadata batch operation failed: "
                                + response.getMessage());
                // Failed items are recorded by operation id, not by path.
                failedItems.add(batchOp.getId());
            }
        }
        if (metadataById.isEmpty()) {
            Logger.debug("MetadataDownloader",
                    "No metadata got out of the batch response.");
        } else {
            try {
                // Both writes are attempted even if the insert fails; error keeps the most recent
                // SQLException.
                SyncDatabase.insertMetadata(metadataById.values(), downloader.database);
            } catch (SQLException e) {
                error = e;
            }
        }
        if (failedItems.isEmpty()) {
            Logger.debug("MetadataDownloader", "No failures on batch.");
        } else {
            try {
                SyncDatabase.setMetadataState(failedItems, 2, downloader.database);
            } catch (SQLException e) {
                error = e;
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Any write error ends the chain: updateNext is not called, so this downloader requests
        // none of its remaining pending files.
        if (error == null) {
            downloader.updateNext();
        } else {
            // 10001: metadata could not be written to the database
            downloader.listener.onFailed(10001);
        }
    }
}
