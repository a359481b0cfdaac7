/*
 * Callbacks MediaRetriever uses to report download progress, success and failure messages.
 */
package com.telteno.mobile.sync.fullscreen;

public interface MediaRetrieveListener {

    public void onProgress(long progress, long elapsed);

    public void onSuccess();

    public void onError2(String errorMessage);

}
