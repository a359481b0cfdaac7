package com.telteno.mobile.sync.image;

/**
 * Signals the end of a streaming load; success is true when a bitmap was produced.
 */
public interface ThumbnailLoadCallback
{
    void onLoaded(boolean success);

}
