/*
 * Callback contract for a thumbnail consumer: progress and completion reports, plus queries that
 * let the cache and the retriever ask about the consumer's state.
 */
package com.telteno.mobile.sync.image;

import android.graphics.Bitmap;

import com.telteno.mobile.backend.media.ContentMedia;

public interface ThumbnailListener
{
    void onProgress(int progress);
    
    void onComplete(ContentMedia media, Bitmap bitmap, boolean isFinal);
    
    /**
     * ThumbnailRequest.allListenersAccept lets the retriever's cancelRequest act only when every
     * attached listener answers true.
     */
    boolean isValid(ContentMedia media);
    
    boolean isCancelled();
    
    boolean isDetached();
    
    boolean isReleased();
}
