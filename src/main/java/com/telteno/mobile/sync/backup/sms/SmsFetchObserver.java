package com.telteno.mobile.sync.backup.sms;

/**
 * Receives the progress and the outcome of an SMS fetch.
 */
public interface SmsFetchObserver {
    public void onJournalProgress(int pCurrent, int pTotal);
    /**
     * Called once when the remote journal finishes, with the restored count.
     */
    public void onRetrieved(int pRestoredCount);
    public void onError();
    public void onCancelled();
}
