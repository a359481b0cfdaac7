/*
 * Runnable that ProgressTracker posts to its handler; it reads the listener when run, so a
 * listener set or cleared after posting still applies.
 */
package com.telteno.mobile.sync.notification;

final class ProgressNotifier implements Runnable {

    final ProgressTracker tracker;

    ProgressNotifier(ProgressTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        if (tracker.listener != null) {
            tracker.listener.onProgressChanged(tracker);
        }
    }
}
