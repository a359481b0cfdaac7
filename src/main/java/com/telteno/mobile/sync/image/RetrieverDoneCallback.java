/*
 * Completion hook for streaming requests: when the image loader finishes, it frees the request's
 * active slot, finalizes the file and starts the next queued request.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.sync.util.Logger;

final class RetrieverDoneCallback implements ThumbnailLoadCallback
{
    final ThumbnailRequest request;
    final ThumbnailRetriever retriever;
    
    RetrieverDoneCallback(final ThumbnailRetriever retriever, final ThumbnailRequest request) {
        super();
        this.retriever = retriever;
        this.request = request;
    }
    
    @Override
    public final void onLoaded(final boolean success) {
        // The request must leave the active set before dispatchNext runs, or its slot would still
        // count toward the limit of five.
        this.retriever.activeRequests.remove(this.request);
        this.request.finish(this.retriever.cache, success);
        Logger.debug("ThumbnailRetriever", "ThumbnailRetriever notified listener " + this.request.item.uniqueKey + " " + success);
        // Each finished request starts at most one queued request, which keeps the number of
        // active requests steady.
        this.retriever.dispatchNext();
    }
}
