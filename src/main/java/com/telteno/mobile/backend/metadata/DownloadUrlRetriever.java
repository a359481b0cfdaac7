/*
 * Looks up one item's download URL: retrieve sends a batched metadata request for the item's path
 * that asks for the download URL fields but not streams, and DownloadUrlCallback reports the
 * result to the listener.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.SyncApplication;

public final class DownloadUrlRetriever {

    BatchMetadataRequest request;
    boolean cancelled = false;
    final DownloadUrlListener listener;

    public DownloadUrlRetriever(DownloadUrlListener listener) {
        this.listener = listener;
    }

    public final void retrieve(final ContentMedia item) {
        MetadataRequest req = new MetadataRequest(item.path, false, true);
        request = new BatchMetadataRequest(req);
        ((SyncApplication) SyncApplication.getAppContext()).getApiClient()
                .sendRequest(request, new DownloadUrlCallback(this, item));
    }
}
