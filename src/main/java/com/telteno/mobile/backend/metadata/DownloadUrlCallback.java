/*
 * Handles the reply to a download-URL lookup: it reads the first result of the retriever's batch
 * request, copies the download URL onto the original item and tells the retriever's listener
 * whether a usable URL arrived. Each failure path reports onUrlFailed, and no listener method is
 * called once the retriever is cancelled or when it has no listener.
 */
package com.telteno.mobile.backend.metadata;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.sync.util.Logger;

final class DownloadUrlCallback implements RequestListener {

    final DownloadUrlRetriever retriever;
    final ContentMedia item;

    DownloadUrlCallback(DownloadUrlRetriever retriever, ContentMedia item) {
        this.retriever = retriever;
        this.item = item;
    }

    @Override
    public final void onRequestDone(BackendRequest request) {

        if (request.isSuccessful()) {
            // The request is read from the retriever rather than from the callback argument, so it
            // is the one set by the most recent retrieve call.
            BatchMetadataRequest reqEx = retriever.request;
            BatchResult result = reqEx.getRequest(0).getResult();
            if (result != null && result.isSuccessful()) {
                ContentMedia media = (ContentMedia) result.getItem();
                // A missing item clears any earlier URL, so the empty check below reports it as
                // failed.
                item.downloadUrl = media != null ? media.downloadUrl : null;
                if (item.downloadUrl == null || item.downloadUrl.isEmpty()) {
                    Logger.e("DownloadUrlRetriever", "No download URL defined for " + item.name);
                    if (!retriever.cancelled && retriever.listener != null) {
                        retriever.listener.onUrlFailed(item);
                    }
                } else if (!retriever.cancelled && retriever.listener != null) {
                    retriever.listener.onUrlReady(item);
                }
            } else {
                Logger.e("DownloadUrlRetriever", "Failed to fetch download URL for " + item.name);
                if (!retriever.cancelled && retriever.listener != null) {
                    retriever.listener.onUrlFailed(item);
                }
            }
        } else {
            Logger.e("DownloadUrlRetriever", "Failed to fetch download URL for " + item.name);
            if (!retriever.cancelled && retriever.listener != null) {
                retriever.listener.onUrlFailed(item);
            }
        }
    }
}
