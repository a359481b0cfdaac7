package com.telteno.mobile.sync;

import android.app.Activity;
import android.view.View;

import com.telteno.mobile.sync.util.Logger;

/** Retry button listener. */
final class RetryConfirmListener implements View.OnClickListener {
  
  /** Retry activity whose method is called when listener is invoked. */
  final RetryActivity activity;
  
  /** Creates a new retry listener. */
  RetryConfirmListener(final RetryActivity retryActivity) {
    this.activity = retryActivity;
  }
  
  /**
   * Clicks are ignored while actions are disabled. Otherwise the activity returns RESULT_OK so the
   * caller retries, then closes.
   */
  @Override
  public final void onClick(final View view) {
    if (this.activity.isActionEnabled()) {
      Logger.log("RetryActivity", "User selected RETRY.");
      this.activity.setResult(Activity.RESULT_OK);
      this.activity.finish();
    }
  }
  
}
