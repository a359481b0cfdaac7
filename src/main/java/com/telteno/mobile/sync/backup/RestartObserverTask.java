/*
 * Posted one second after an empty media query; reruns the observer's onContentChanged.
 */
package com.telteno.mobile.sync.backup;

final class RestartObserverTask implements Runnable
{
  final MediaBackupObserver observer;
  
  RestartObserverTask(MediaBackupObserver observer)
  {
    this.observer = observer;
  }
  
  @Override
  public final void run()
  {
    this.observer.onContentChanged();
  }
}
