/*
 * Posted by onContentChanged after registering; calls onChange(true) to start an immediate first
 * scan.
 */
package com.telteno.mobile.sync.backup;

final class NotifyChangeTask implements Runnable
{
  final MediaBackupObserver observer;
  
  NotifyChangeTask(MediaBackupObserver observer)
  {
    this.observer = observer;
  }
  
  @Override
  public final void run()
  {
    this.observer.onChange(true);
  }
}
