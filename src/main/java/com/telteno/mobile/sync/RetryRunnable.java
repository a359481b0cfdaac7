package com.telteno.mobile.sync;

/** Runs the retry activity's connection retry. */
final class RetryRunnable implements Runnable {
  
  /** Retry activity whose method is called. */
  final RetryActivity activity;
  
  /** Default constructor. */
  RetryRunnable(final RetryActivity retryActivity) {
    this.activity = retryActivity;
  }
  
  /**
   * Only delegates, so whichever thread or handler posts this runnable is the one retryConnection
   * runs on.
   */
  @Override
  public final void run() {
    activity.retryConnection();
  }
  
}
