/*
 * Receives download results for one ImageFetcher: success starts decoding of the saved file, and
 * both outcomes clear the pending entry.
 */
package com.telteno.mobile.sync.image;

import com.telteno.mobile.sync.externalsources.DownloadListener;

final class ImageFetcherCallback implements DownloadListener {

    final ImageFetcher fetcher;

    ImageFetcherCallback(final ImageFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void onProgress(final String id, final long bytes, final long length) {    	
    }

    @Override
    public final void onSuccess() {
        // The pending entry is removed as soon as decoding starts, before the listener gets the
        // bitmap.
        new ImageDecodeTask(this.fetcher.listener, 
        		this.fetcher.request, this.fetcher.file, true).executeTask(new Void[0]);
        this.fetcher.loader.pendingRequests.remove(this.fetcher.request);
    }

    @Override
    public final void onError(final String fileName) {
        // On error the listener gets a null bitmap, so a streaming request frees its slot.
        this.fetcher.listener.onComplete(this.fetcher.request, null, false);
        this.fetcher.loader.pendingRequests.remove(this.fetcher.request);
    }
}
