/*
 * Handles the reply to a single file delete request and moves DeleteService on to the next file.
 * On success, it marks the path in the primary database and queues a positive analytics event. On
 * failure, it queues a negative event and records the path in failedPaths. The exception is a 400
 * reply, which is logged as a file missing in the cloud and not recorded.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.net.HttpURLConnection;

final class FileDeleteCallback implements RequestListener {

    private final ContentType entry;
    private final DeleteService service;
    private final String path;
    
    FileDeleteCallback(DeleteService service, ContentType entry, String path) {
        this.service = service;
        this.entry = entry;
        this.path = path;
    }

    @Override
    public final void onRequestDone(BackendRequest request) {
        if (request.hasFailed()) {
            AnalyticsWrapper.queueDelete(entry, false);
            Logger.warn("DeleteService", "File deletion failed: " + path + " code: " + request.getResponseCode());
            // With a 400 code, the path stays out of failedPaths, so it is not reported among the
            // failures.
            if (HttpURLConnection.HTTP_BAD_REQUEST == request.getResponseCode()) {
                Logger.warn("DeleteService", "Tried deleting file that doesn't exist in cloud: " + path);
            } else {
                service.failedPaths.add(path);
            }
        } else {
			String[] paths = { path };
            // The single path is wrapped in an array because setMarkedForDeletion takes a list of
            // paths.
            SyncDatabase.setMarkedForDeletion(paths, ((SyncApplication) service.getApplication()).getPrimaryDatabase(), 2);
            AnalyticsWrapper.queueDelete(entry, true);
            Logger.info("DeleteService", "File deleted: " + path);
        }
        // Runs on success and on failure alike. The request is cleared before the next deletion
        // starts, so the service can move on once the queue is empty.
        service.pendingPaths.remove(path);
        service.skippedCount++;
        DeleteService.clearCurrentRequest(service);
        service.deleteNextFile();
    }
}
