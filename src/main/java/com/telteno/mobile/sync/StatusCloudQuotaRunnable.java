package com.telteno.mobile.sync;

import com.telteno.mobile.backend.login.FsioSessionWrapper;

/** Refreshes cloud account quota usage. */
final class StatusCloudQuotaRunnable implements Runnable {

  /** View which will be updated when quota is known. */
  final StatusCloudView view;

  /** The source object for quota usage. */
  final FsioSessionWrapper quotaSource;

  /** Creates a new quota refresher. */
  StatusCloudQuotaRunnable(final StatusCloudView cloudView, final FsioSessionWrapper session) {
    this.view = cloudView;
    this.quotaSource = session;
  }

  @Override
  public final void run() {
    // The view is redrawn from what it already knows before the account info refresh is requested.
    this.view.refresh();
    // The next update may schedule another quota refresh.
    this.view.quotaUpdatePending = false;

    // The timestamp is set before the refresh is requested, so it marks the attempt, whatever the
    // result.
    StatusCloudView.lastQuotaUpdate = System.currentTimeMillis();

    final SyncTimer infoRefresh = new SyncTimer(this.quotaSource, 0L);
    infoRefresh.addListener(new QuotaCallback(this));
    infoRefresh.refresh();
  }

}
