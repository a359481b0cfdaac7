package com.telteno.mobile.sync.backup.contacts;

import java.util.List;

/**
 * Receives the outcome of a ContactFetcherTask. Either onContactsFetched or onFetchFailed is
 * called once per uncancelled run.
 */
public interface ContactFetchListener
{
    /**
     * @param contacts the ContactRecords read, or null when the task keeps only checksums
     * @param checksums the computeChecksum results, or null when the task keeps the records
     */
    public abstract void onContactsFetched(List contacts, List checksums);

    public abstract void onFetchFailed(ContactReadException error);

    /**
     * @param count number of contacts read so far
     */
    public abstract void onProgress(int count);
}
