/*
 * For each queued media file, once its cache write finishes, flags the observer's category as
 * pending and starts a backup.
 */
package com.telteno.mobile.sync.backup;

import com.telteno.mobile.sync.backup.cache.ScanListener;
import com.telteno.mobile.sync.util.SyncSettings;

final class MediaUploadCallback implements ScanListener
{
  final MediaContentUpdateTask task;
  
  MediaUploadCallback(MediaContentUpdateTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void onWriteFinished()
  {
    SyncSettings.setPendingChanges(this.task.observer.category, true);
    MediaBackupObserver.triggerBackup();
  }
}
