package com.telteno.mobile.sync.externalsources;

/**
 * Receives the progress and the outcome of a DownloadTask on the main thread.
 */
public interface DownloadListener {

    /**
     * bytes of length downloaded for the item named id.
     */
    void onProgress(String id, long bytes, long length);

    void onSuccess();

    /**
     * The download failed; fileName names the item.
     */
    void onError(String fileName);
}
