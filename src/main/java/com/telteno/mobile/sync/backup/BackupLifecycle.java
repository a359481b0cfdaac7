/*
 * Start, stop and running check for a backup, with a listener passed at start.
 */
package com.telteno.mobile.sync.backup;

import android.content.Context;

public interface BackupLifecycle {
  public abstract void start(Context context, BackupListener listener);

  public abstract void stop();
  public abstract boolean isRunning();
}
