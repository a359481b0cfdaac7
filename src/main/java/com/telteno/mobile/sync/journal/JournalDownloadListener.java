package com.telteno.mobile.sync.journal;

/**
 * Listener interface for receiving notification about updating the cached journal.
 *
 * @see com.telteno.mobile.sync.journal.JournalDownloader
 * @see com.telteno.mobile.sync.journal.InitialJournalDownloader
 */
public interface JournalDownloadListener
{

    /**
     * Called when journal update has succesfully completed.
     */
    void onDownloadFinished(long fromRevision, long toRevision);

    /**
     * Called when the journal request failed.
     */
    void onDownloadFailed( int httpCode, int fsioCode);

    /**
     * Called when writing the downloaded journal failed.
     */
    void onDownloadInterrupted(Exception error);

    /**
     * completedCount is the number of entries received so far. foundCount is the server total
     * passed by the caller, and 0 before any response.
     */
    void onDownloadProgress(int completedCount, int foundCount);
}
