/*
 * Fetches the original image of one media item into a local file and hands it on for decoding.
 * When the media lacks a download URL, fetch first looks one up through a batch metadata request
 * and continues in onRequestDone. It then starts a DownloadTask, whose ImageFetcherCallback either
 * decodes the file or reports failure. Every ending path removes the media from the loader's
 * pendingRequests map.
 */
package com.telteno.mobile.sync.image;

import android.net.Uri;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.metadata.BatchMetadataRequest;
import com.telteno.mobile.backend.metadata.MetadataRequest;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.externalsources.DownloadTask;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.File;

final class ImageFetcher implements RequestListener {

    final ImageLoader loader;
    final ContentMedia request;
    final ThumbnailListener listener;

    private BatchMetadataRequest downloadRequest;
    private DownloadTask imageTask;
    private boolean cancelled;
    
    /**
     * Download target, taken from the path part of the URI passed in.
     */
    final File file;


    public ImageFetcher(ImageLoader loader, Uri uri, 
    		ContentMedia request, ThumbnailListener listener) {
        this.loader = loader;
        this.cancelled = false;
        this.file = new File(uri.getPath());
        this.request = request;
        this.listener = listener;
    }

    public final void fetch() {

        if (StringUtils.isEmpty(this.request.downloadUrl)) {
            Logger.debug(ImageLoader.TAG, "Get download_url for: " + this.request.path);
            MetadataRequest metaReq = new MetadataRequest(this.request.path, false, true);
            this.downloadRequest = new BatchMetadataRequest(metaReq);
            ((SyncApplication) SyncApplication.getAppContext()).getApiClient().sendRequest(this.downloadRequest, this);
        } else {
            this.loadOriginalImage();
        }
    }

    @Override
	public final void onRequestDone(BackendRequest backendRequest) {

        // A cancelled fetch drops its pending entry without calling the listener.
        if (this.cancelled) {
            Logger.debug(ImageLoader.TAG, "Request was cancelled for: " + this.request.path);
            this.loader.pendingRequests.remove(this.request);
            return;
        }

        if (backendRequest.isSuccessful()) {
            // The batch holds only the metadata request built in fetch, so index 0 is its result.
            BatchResult result = this.downloadRequest.getRequest(0).getResult();

            if (result != null && result.isSuccessful()) {
                ContentMedia metadata = (ContentMedia) result.getItem();
                String downloadUrl = metadata != null ? metadata.downloadUrl : null;

                if (!StringUtils.isEmpty(downloadUrl)) {
                    // Storing the URL on the shared media object means a later fetch of the same
                    // media skips the lookup.
                    this.request.downloadUrl = downloadUrl;
                    this.loadOriginalImage();
                } else {
                    Logger.debug(ImageLoader.TAG, "File has no download_url: " + this.request.path);
                    // Every failure path gives the listener a null bitmap and removes the pending
                    // entry so the loader's map does not keep this fetcher.
                    this.listener.onComplete(this.request, null, false);
                    this.loader.pendingRequests.remove(this.request);
                }
            } else {
                Logger.debug(ImageLoader.TAG, "Download_url response set as failed for: " + this.request.path);
                this.listener.onComplete(this.request, null, false);
                this.loader.pendingRequests.remove(this.request);
            }
        } else {
            Logger.debug(ImageLoader.TAG, "Download_url request failed for: " + this.request.path);
            this.listener.onComplete(this.request, null, false);
            this.loader.pendingRequests.remove(this.request);
        }
    }

    
    /**
     * The pending entry is left in place here; ImageFetcherCallback removes it when the download
     * succeeds or fails.
     */
    private void loadOriginalImage() {
        if (!this.cancelled) {
            Logger.debug(ImageLoader.TAG, "Get original image of: " + this.request.path);
            this.imageTask = new DownloadTask(this.request, this.file
                    .getAbsolutePath(), new ImageFetcherCallback(this));

            // The download URL is passed as the task's single argument; the file path was given to
            // the constructor.
            this.imageTask.execute(new String[] { this.request.downloadUrl });
        }
    }
}
