package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Receiver that passes broadcasts of one action to the retry activity. */
final class RetryReceiver extends BroadcastReceiver {
  
  /** Retry activity whose method will be called when an intent is received. */
  final RetryActivity activity;
  
  /** Intent filter for the receiver. */
  final IntentFilter filter;
  
  /** Creates a new broadcast receiver for the given action. */
  RetryReceiver(final RetryActivity retryActivity, final String action) {
    this.activity = retryActivity;
    // The filter matches exactly one action, the one given to the constructor.
    this.filter = new IntentFilter(action);
  }
  
  /** Unregisters this receiver from the retry activity. */
  void unregister() {
    // Android throws IllegalArgumentException when unregistering a receiver that is not
    // registered, so calls must pair with register.
    activity.unregisterReceiver(this);
  }
  
  /** Registers this receiver with the retry activity for its action. */
  void register() {
    // Registers against the activity context, so it must be unregistered before the activity is
    // destroyed.
    activity.registerReceiver(this, filter);
  }
  
  @Override
  public final void onReceive(final Context context, final Intent intent) {
    activity.handleReceivedIntent(intent);
  }
  
}
