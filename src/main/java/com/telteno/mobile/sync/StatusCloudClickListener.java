package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.dialogs.StatusDialogFragment;
import com.telteno.mobile.sync.offline.OfflineState;

/** Handles clicking on a cloud status view. */
final class StatusCloudClickListener implements View.OnClickListener {

  /** View which will be updated. */
  final StatusCloudView view;

  /** Creates a new click listener for cloud status view. */
  StatusCloudClickListener(final StatusCloudView cloudView) {
    this.view = cloudView;
  }

  /**
   * Offline state is checked at click time, so the dialog shown matches the current connection and
   * not the last drawn state.
   */
  @Override
  public final void onClick(final View clicked) {
    if (OfflineState.isOffline()) {
      StatusDialogFragment.showOfflineStatus(this.view.activity);
    } else {
      StatusDialogFragment.showQuotaStatus(this.view.activity);
    }
  }

}
