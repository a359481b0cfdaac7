package com.telteno.mobile.sync.journal;

/**
 * Listener interface for receiving notification about updating the cached journal.
 *
 * @see JournalCacheWriter
 */
public interface JournalWriteCallback
{

    /**
     * Called when the journal batch was successfully written to the cache.
     */
    void onComplete();

    /**
     * Called when writing the journal batch failed.
     */
    void onError(Exception error);
}
