/*
 * Delayed callback run by SyncTimer's handler: it logs when it was scheduled, reruns refresh, then
 * clears the owner's pendingRunnable so later refreshes can post again.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class AccountInfoRefreshTask implements Runnable {

    final SyncTimer owner;
    final long scheduledAt;

    AccountInfoRefreshTask(SyncTimer owner, long scheduledAt) {
        this.owner = owner;
        this.scheduledAt = scheduledAt;
    }

    @Override
    public final void run() {
        Logger.debug(SyncTimer.LOG_TAG2, (new StringBuilder("run, now: ")).append(scheduledAt).toString());
        owner.refresh();
        owner.pendingRunnable = null;
    }
}
