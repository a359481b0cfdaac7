package com.telteno.mobile.sync.backup;

import com.telteno.mobile.sync.util.AsyncTaskBase;

public abstract class CancelableBackupTask extends AsyncTaskBase {
  protected boolean cancelRequested = false;
  
  protected final void checkCancelled() {
    if (isCancelled()) {
      // Thrown unchecked, so callers need not declare the IOException
      throw CancelableBackupTask.<RuntimeException>sneakyThrow(new BackupCancelledException());
    }
  }
  
  public final void requestCancel() {
    // cancel(true) may interrupt the running work. The flag is set afterwards.
    cancel(true);
    cancelRequested = true;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
