package com.telteno.mobile.sync.journal;

/**
 * Delayed re-entry into update. If a download is still running, update schedules another one.
 */
final class JournalUpdateRunnable implements Runnable {
    final JournalUpdater updater;

    JournalUpdateRunnable(JournalUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        this.updater.update();
    }
}
