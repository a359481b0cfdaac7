package com.telteno.mobile.sync.backup;

import com.telteno.mobile.sync.util.AsyncTaskBase;

public abstract class CancelableBackupTask extends AsyncTaskBase {
  protected boolean cancelRequested = false;
  
  /**
   * Declared, so that the callers' catch blocks end their loops on a cancel.
   */
  protected final void checkCancelled() throws BackupCancelledException {
    if (isCancelled()) {
      throw new BackupCancelledException();
    }
  }
  
  public final void requestCancel() {
    // cancel(true) may interrupt the running work. The flag is set afterwards.
    cancel(true);
    cancelRequested = true;
  }
}
