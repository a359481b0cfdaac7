/*
 * Completion handler for HTTP thumbnail downloads: it frees the request's active slot, reports
 * connection loss for timeout or socket errors, finalizes the file and starts the next queued
 * request.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

final class ThumbnailResponseHandler implements RequestListener
{
    final ThumbnailRequest request;
    final ThumbnailRetriever retriever;
    
    ThumbnailResponseHandler(final ThumbnailRetriever retriever, final ThumbnailRequest request) {
        super();
        this.retriever = retriever;
        this.request = request;
    }
    
    @Override
    public final void onRequestDone(final BackendRequest backendRequest) {
        Logger.debug("ThumbnailRetriever", "ThumbnailRetriever got response for " + this.request.item.uniqueKey + " " + this.request.item.name + " " + backendRequest.isSuccessful());
        // Removing the request first keeps dispatchNext below from seeing this finished request in
        // the limit of five.
        this.retriever.activeRequests.remove(this.request);
        if(backendRequest.hasFailed()) {
            IOException failure = backendRequest.getFailure();
            if(failure != null) {
            	// InterruptedIOException also covers socket timeouts; other IO failures are
            	// finished without a broadcast.
            	if(failure instanceof InterruptedIOException|| failure instanceof SocketException)
                {
	            	Logger.debug("ThumbnailRetriever", "Thumbnail request failed due to connection issues.");
	                SyncError.broadcastError(ErrorClass.ERROR_CLASS_CONNECTION_LOST, failure);
                }
            }
        }
        this.request.finish(this.retriever.cache, backendRequest.isSuccessful());
        Logger.debug("ThumbnailRetriever", "ThumbnailRetriever notified listener " + this.request.item.uniqueKey + " " + backendRequest.isSuccessful());
        // Runs on success and failure alike, so one failed download does not stall the queue.
        this.retriever.dispatchNext();
    }
}
