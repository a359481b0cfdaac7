package com.telteno.mobile.sync.journal;

/**
 * Delayed re-entry into refresh. If a download is still running, refresh schedules another one.
 */
final class JournalUpdateRunnable implements Runnable {
    final JournalUpdater updater;

    JournalUpdateRunnable(JournalUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        this.updater.refresh();
    }
}
