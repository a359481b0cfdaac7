package com.telteno.mobile.sync;

import android.app.Activity;
import android.view.View;

import com.telteno.mobile.sync.util.Logger;

/** Cancel button listener. */
final class RetryCancelListener implements View.OnClickListener {
  
  /** Retry activity whose method is called when listener is invoked. */
  final RetryActivity activity;
  
  /** Creates a new cancel listener. */
  RetryCancelListener(final RetryActivity retryActivity) {
    this.activity = retryActivity;
  }
  
  /**
   * Clicks are ignored while actions are disabled. Otherwise the activity returns RESULT_CANCELED
   * to its caller and closes.
   */
  @Override
  public final void onClick(final View view) {
    if (this.activity.isActionEnabled()) {
      Logger.log("RetryActivity", "User selected CANCEL.");
      this.activity.setResult(Activity.RESULT_CANCELED);
      this.activity.finish();
    }
  }
  
}
