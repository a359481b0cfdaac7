/*
 * Starts the version check activity with the upgrade extra set to true; the intent is built from
 * the startup activity's appContext but launched through the activity itself.
 */
package com.telteno.mobile.sync;

import android.content.Intent;

import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

final class StartVersionCheckRunnable implements Runnable {
  
  final StartupActivity activity;
  
  StartVersionCheckRunnable(final StartupActivity startupActivity) {
    this.activity = startupActivity;
  }
  
  public final void run() {  
    // Open the version check screen in upgrade mode.
    final Intent intent = new Intent(this.activity.appContext, VersionCheckActivity.class);
    intent.putExtra("com.telteno.sync.extra.versioncheck.upgrade", true);
    // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in the task is brought
    // forward and the activities above it are closed; setFlags also replaces any flags set earlier
    // on this intent.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.activity.startActivity(intent);
  }
  
}
