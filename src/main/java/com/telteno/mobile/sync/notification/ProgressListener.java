/*
 * Callback for tracker changes, run on the tracker handler's thread rather than the caller's.
 */
package com.telteno.mobile.sync.notification;

public interface ProgressListener {

    public abstract void onProgressChanged(ProgressTracker tracker);
}
