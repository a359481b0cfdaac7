/*
 * Presents all listeners of a streaming request as one ThumbnailListener for the image loader.
 * Each call is forwarded to every listener that has not been detached, and completion is also
 * reported to the request's load callback.
 */
package com.telteno.mobile.sync.image;

import android.graphics.Bitmap;
import android.util.Pair;

import com.telteno.mobile.backend.media.ContentMedia;

import java.util.List;

final class ThumbnailListenerGroup implements ThumbnailListener
{
    final StreamingThumbnailRequest request;
    
    ThumbnailListenerGroup(final StreamingThumbnailRequest request) {
		this.request = request;
	}
    
    @Override public final void onComplete(final ContentMedia contentMedia, final Bitmap bitmap, final boolean b) {
        for (final Pair pair : (List<Pair>) request.listeners) {
            // Detached listeners keep their id with a null listener and are skipped.
            if (pair.second == null) continue;
            ((ThumbnailListener)pair.second).onComplete(contentMedia, bitmap, b);
        }
        // A null bitmap counts as a failed load; the callback then finalizes the request and frees
        // its slot in the retriever.
        request.callback.onLoaded(bitmap != null);
    }
    
    @Override public final void onProgress(final int n) {
        for (final Pair pair : (List<Pair>) request.listeners) {
            if (pair.second == null) continue;
            ((ThumbnailListener)pair.second).onProgress(n);
        }
    }
    
    /**
     * The state queries return true as soon as any live listener answers true, and false when none
     * does or every listener is detached.
     */
    @Override public final boolean isReleased() {
        boolean b = false;
        for (final Pair pair : (List<Pair>) request.listeners) {
            if (pair.second == null) continue;
            b = ((ThumbnailListener)pair.second).isReleased();
            if (b) {
                return b;
            }
        }
        return b;
    }
    
    @Override public final boolean isDetached() {
        boolean b = false;
        for (final Pair pair : (List<Pair>) request.listeners) {
            if (pair.second == null) continue;
            b = ((ThumbnailListener)pair.second).isDetached();
            if (b) {
                return b;
            }
        }
        return b;
    }
    
    @Override public final boolean isCancelled() {
        boolean b = false;
        for (final Pair pair : (List<Pair>) request.listeners) {
            if (pair.second == null) continue;
            b = ((ThumbnailListener)pair.second).isCancelled();
            if (b) {
                return b;
            }
        }
        return b;
    }
    
    @Override public final boolean isValid(final ContentMedia contentMedia) {
        boolean b = false;
        for (final Pair pair : (List<Pair>) request.listeners) {
            if (pair.second == null) continue;
            b = ((ThumbnailListener)pair.second).isValid(contentMedia);
            if (b) {
                return b;
            }
        }
        return b;
    }
}
