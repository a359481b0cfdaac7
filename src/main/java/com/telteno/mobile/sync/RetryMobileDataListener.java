package com.telteno.mobile.sync;

import android.view.View;

import com.telteno.mobile.sync.util.Logger;

/** Mobile data button listener. */
final class RetryMobileDataListener implements View.OnClickListener {
  
  /** Retry activity whose method is called when listener is invoked. */
  final RetryActivity activity;
  
  /** Creates a new mobile data listener. */
  RetryMobileDataListener(final RetryActivity retryActivity) {
    this.activity = retryActivity;
  }
  
  /**
   * Does nothing while actions are disabled. Unlike cancel and retry, it leaves the activity open
   * and sets no result.
   */
  @Override
  public final void onClick(final View view) {
    if (this.activity.isActionEnabled()) {
      Logger.log("RetryActivity", "User selected to enable mobile data.");
      this.activity.enableMobileData();
    }
  }
  
}
