package com.telteno.mobile.sync.backup;

/**
 * Told by a scanner (BackupLifecycle) started from BackupScannerService how its scan ended.
 */
public interface BackupListener {
  /**
   * The scanner failed or was cancelled: scanning ends here and FINISHED is broadcast.
   */
  public abstract void onScanFinished();

  /**
   * The scanner completed: the next scanner in the queue is started.
   */
  public abstract void onRequestNextScanner();
}
