/*
 * Read-only view of sync progress used by the notifications. In ProgressTracker, a null state
 * argument means the queue of the current state, and getState reports the state a pause
 * interrupted rather than PAUSED.
 */
package com.telteno.mobile.sync.notification;

public interface ProgressSource {

    public abstract int getCount(SyncState state);

    public abstract int getFailedCount(SyncState state);

    public abstract String getItemNames(SyncState state);

    public abstract SyncState getState();

    public abstract int getCurrentIndex();

    public abstract String getCurrentName();

    public abstract float getProgress();

    public abstract boolean isPaused();
}
