/*
 * Queues thumbnail and full-size downloads and runs at most five at once. Requests for the same
 * item and size share one download through their listener lists. New requests go to the front of
 * the pending list, so the newest is served first. The completion handlers free a slot and call
 * dispatchNext, so each finished download starts the next one.
 */
package com.telteno.mobile.sync.image;

import android.net.Uri;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.FileDownloadRequest;
import com.telteno.mobile.backend.media.PreviewSize;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ThumbnailRetriever
{
    private final FsioSessionWrapper client;
    final ThumbnailCache cache;
    /**
     * Used as a stack: enqueue inserts at index 0 and dispatchNext takes index 0.
     */
    private final List pendingRequests;
    final Set activeRequests;
    private long nextRequestId = 0L;

    public ThumbnailRetriever(ThumbnailCache cache, FsioSessionWrapper client) {
        this.pendingRequests = new ArrayList();
        this.activeRequests = new HashSet();
        this.cache = cache;
        this.client = client;
    }

    public final Object enqueue(ContentMedia media, PreviewSize size, Uri uri, ThumbnailListener listener)
    {
        ThumbnailRequest existing = null;
        // Every call gets a new id, which is also its cancel token, even when it joins an existing
        // download.
        Long requestId = Long.valueOf(this.nextRequestId);
        ++this.nextRequestId;
        // Looks up the folder once and caches it on the media object, because choosing the request
        // type below needs it.
        if(media.folderInfo == null) {
            media.folderInfo = SyncDatabase.getDeviceByFolder(media.devicePath);
        }

        ThumbnailRequest request = null;
        // Full-size requests for items in a cloud folder are loaded through ImageLoader, and all
        // other requests are downloaded over HTTP.
        if(size == null && media.folderInfo.isCloudFolder()) {
            request = new StreamingThumbnailRequest(uri, media, size, requestId.longValue(), listener);
        } else {
            request = new ThumbnailRequest(uri, media, size, requestId.longValue(), listener);
        }

        // A matching download is already running, so the caller joins it, and no new download or
        // queue entry is made.
        if(this.activeRequests.contains(request)) {
            Iterator iter = this.activeRequests.iterator();

            while(iter.hasNext()) {
                ThumbnailRequest req = (ThumbnailRequest)iter.next();
                if(req.equals(request)) {
                    req.addListener(requestId, listener);
                }
            }
        } else {
            // A matching queued request is replaced by the new one, which takes over its listeners
            // and moves to the front of the queue.
            if(this.pendingRequests.contains(request)) {
                Iterator iter = this.pendingRequests.iterator();

                while(iter.hasNext()) {
                    ThumbnailRequest req = (ThumbnailRequest)iter.next();
                    if(req.equals(request)) {
                        existing = req;
                        break;
                    }
                }

                this.pendingRequests.remove(existing);
                request.addListeners(existing.listeners);
            }

            Logger.debug("ThumbnailRetriever", "sendRequest " + request.tempUri);

            try {
                String url = null;
                // A preview URL is derived from the item's download URL; without a size, the
                // item's download URL is used as is.
                if(request.size != null) {
                    url = request.size.toPreviewUrl(request.item.getDownloadUrl());
                } else {
                    url = request.item.getDownloadUrl();
                }

                FileDownloadRequest downloadRequest = new FileDownloadRequest(url, request.getTempFile(), request);
                request.httpRequest = downloadRequest;
                // The request is queued before dispatch, so dispatchNext can take it from the
                // front.
                this.pendingRequests.add(0, request);
                // When all five slots are busy, the request waits until a completion handler calls
                // dispatchNext.
                if(this.activeRequests.size() < 5) {
                    this.dispatchNext();
                }
            } catch(FileNotFoundException ex) {
                Logger.error("ThumbnailRetriever", "filenotfound " + request.tempUri);
                File parent = request.getTempFile().getParentFile();
                ThumbnailCacheUtil.ensureDirectory(parent);
                request.finish(this.cache, false);
            }
        }

        return requestId;
    }

    /**
     * Moves at most one request from the front of the pending list into the active set and starts
     * it.
     */
    final void dispatchNext() {
        Logger.debug("ThumbnailRetriever", "downloadNext: pending items: " + this.pendingRequests.size());
        ThumbnailRequest next = null;
        // An empty queue or five active requests leaves next null, and only the log line follows.
        if(!this.pendingRequests.isEmpty() && this.activeRequests.size() < 5) {
            next = (ThumbnailRequest)this.pendingRequests.remove(0);
            this.activeRequests.add(next);
        }

        if(next != null) {
            if(next instanceof StreamingThumbnailRequest) {
                StreamingThumbnailRequest streamingRequest = (StreamingThumbnailRequest)next;
                RetrieverDoneCallback callback = new RetrieverDoneCallback(this, next);
                streamingRequest.start(callback);
            } else {
                this.client.sendRequest(next.httpRequest, new ThumbnailResponseHandler(this, next));
            }
        } else {
            Logger.debug("ThumbnailRetriever", "downloadNext: no more pending downloads");
        }
    }

    /**
     * Searches queued requests first, then running ones, and acts on the first request holding
     * this id. Nothing happens if the id is unknown or if any live listener of that request
     * rejects the item.
     */
    public final void cancelRequest(Long requestId) {
        Iterator iter = this.pendingRequests.iterator();

        ThumbnailRequest req;
        do {
            if(!iter.hasNext()) {
                iter = this.activeRequests.iterator();

                do {
                    if(!iter.hasNext()) {
                        return;
                    }

                    req = (ThumbnailRequest)iter.next();
                } while(!req.hasListener(requestId));

                // A running download is never stopped; at most, the id's listener is detached.
                if(!req.allListenersAccept(req.item)) {
                    return;
                }

                // The other listeners of a running request still receive the result.
                req.detachListener(requestId);
                return;
            }

            req = (ThumbnailRequest)iter.next();
        } while(!req.hasListener(requestId));

        if(!req.allListenersAccept(req.item)) {
            return;
        }

        // Drops the whole pending request only when no other id is attached; otherwise only this
        // id stops getting callbacks.
        if(req.listeners.size() > 1) {
            req.detachListener(requestId);
        } else {
            // Only a request that is still queued can be dropped entirely.
            this.pendingRequests.remove(req);
        }
    }
}
