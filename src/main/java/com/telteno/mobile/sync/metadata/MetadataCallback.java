package com.telteno.mobile.sync.metadata;

/**
 * Callbacks the MetadataWorker can use to receive information from the downloader.
 */
public interface MetadataCallback {

    /**
     * All items given to the downloader have been processed.
     */
    void onNextBatch();

    /**
     * Failed to download metadata or update the database, unrecoverably.
     * @param errorCode the error code of the failure
     */
    void onFailed(int errorCode);

}
