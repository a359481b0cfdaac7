/*
 * Delayed callback posted by AutoUploadManager.refresh. It reruns refresh while pendingRunnable
 * still points here, so that call cannot post a second task, and only then clears the slot.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.util.Logger;

final class DeviceSyncRefreshTask
  implements Runnable
{
  final AutoUploadManager owner;
  final long scheduledAt;

  DeviceSyncRefreshTask(AutoUploadManager owner, long scheduledAt)
  {
    this.owner = owner;
    this.scheduledAt = scheduledAt;
  }

  @Override
  public final void run()
  {
    Logger.debug(AutoUploadManager.LOG_TAG3, "run, now: " + this.scheduledAt);
    this.owner.refresh();
    this.owner.pendingRunnable = null;
  }
}
