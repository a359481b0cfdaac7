/*
 * Keeps a status view's backup progress current. While the backup service runs, it updates the
 * progress and reposts itself on the view's handler every 5000 ms. Once the service stops, it
 * removes the backup text from the flipper, stops flipping, resets the backup views and does not
 * repost, which ends the loop.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.backup.BackupService;

final class StatusCloudFlipRunnable implements Runnable {

  /** View whose backup progress is updated. */
  final StatusCloudView view;

  /** Creates a new backup progress updater. */
  StatusCloudFlipRunnable(final StatusCloudView cloudView) {
    this.view = cloudView;
  }

  @Override
  public final void run() {
    if (BackupService.isRunning() == false) {
      this.view.textFlipper.removeView(this.view.backupText);
      this.view.textFlipper.stopFlipping();

      this.view.resetBackupViews();
    } else {
      this.view.updateBackupProgress();
      this.view.handler.postDelayed(this, 5000L);
    }
  }

}
