package com.telteno.mobile.sync.metadata;

/**
 * Gets the end of a MetadataWorker run: onAllUpdated when the outdated query comes back empty,
 * onFailed after the worker has stopped.
 */
public interface WorkerListener {

    /**
     * The metadata of all files has been updated.
     */
    void onAllUpdated();

    /**
     * Updating the metadata failed.
     * 
     * @param errorCode
     *            The error code therefore.
     */
    void onFailed(int errorCode);

}
