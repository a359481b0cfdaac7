/*
 * States of a sync run: IDLE, the completed, failed, cancelled and paused states, and working
 * states for scanning, backing up, uploading and downloading.
 */
package com.telteno.mobile.sync.notification;

public enum SyncState {
    IDLE,
    COMPLETED,
    FAILED,
    CANCELLED,
    PAUSED,
    SCANNING_FILES,
    SCANNING_SMS,
    SCANNING_CONTACTS,
    BACKING_UP_FILES,
    BACKING_UP_SMS,
    BACKING_UP_CONTACTS,
    UPLOADING_FILES,
    DOWNLOADING_FILES;

    /**
     * ProgressTracker takes a caller-given fraction as the progress for these states instead of
     * done over total.
     */
    public final boolean isTransferring() {
        return this.equals(SyncState.BACKING_UP_FILES)
               || this.equals(SyncState.UPLOADING_FILES)
               || this.equals(SyncState.DOWNLOADING_FILES);
    }
}
