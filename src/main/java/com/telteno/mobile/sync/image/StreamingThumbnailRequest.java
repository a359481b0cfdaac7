/*
 * A retriever request whose bytes come from an ImageLoader instead of an HTTP download. The loader
 * writes to the request's temporary path and reports through a ThumbnailListenerGroup that fans
 * out to every attached listener and then calls the stored callback.
 */
package com.telteno.mobile.sync.image;

import android.net.Uri;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.PreviewSize;

final class StreamingThumbnailRequest extends ThumbnailRequest
{
    ThumbnailLoadCallback callback;
    private final ImageLoader loader;
    
    public StreamingThumbnailRequest(final Uri uri, final ContentMedia contentMedia, final PreviewSize previewSize, final long n, final ThumbnailListener thumbnailListener) {
        super(uri, contentMedia, previewSize, n, thumbnailListener);
        this.loader = new ImageLoader();
    }
    
    public final void start(final ThumbnailLoadCallback callback) {
        // The callback has to be set before loading starts, because
        // ThumbnailListenerGroup.onComplete reads it once the loader finishes.
        this.callback = callback;
        this.loader.load(this.tempUri, this.item, new ThumbnailListenerGroup(this));
    }
}
