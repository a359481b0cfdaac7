package com.telteno.mobile.sync;

import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/** Gathers the results of quota refresher. */
final class QuotaCallback implements SyncListener {

  /** Refresh task which spawned this callback method. */
  final StatusCloudQuotaRunnable task;

  /** Creates a new callback for listening quota updates. */
  QuotaCallback(final StatusCloudQuotaRunnable accInfoTask) {
    this.task = accInfoTask;
  }

  /**
   * A quota of zero or less means no usable data: nothing is updated or stored, and only the final
   * invalidate runs.
   */
  @Override
  public final void onAccountInfoUpdated(final AccountDetails accDetails) {
    if (!OfflineState.isOffline()) {
      if (accDetails.getQuota() > 0L) {
        this.task.view.setPurchaseCompleted(accDetails);

        final int percent = accDetails.getUsagePercent();
        // Clear the backup quota exceeded flag when
        // the free space is larger than the margin
        // given by the settings
        final long rest = accDetails.getQuota() - accDetails.getTotal();
        // Example: max quota 1000 and min quota 800 give a margin of 200. With quota 5000 and
        // total 4700 the rest is 300, which exceeds the margin, so the flag is cleared.
        final long margin = SyncSettings.getInstance().getMaxQuota() - SyncSettings.getInstance().getMinQuota();
        if (rest > margin) {
          // This callback only ever clears the flag and never sets it.
          BackupService.setQuotaExceeded(false);
        }

        this.task.view.invalidate();

        SyncSettings.storeAccountDetails(accDetails);
        Logger.log("StatusCloudView", "Quota % retrieved: " + percent);

        this.task.view.updateDiskSpace();
      }
    } else {
      this.task.view.showOffline();
    }
    this.task.view.invalidate();
  }

}
