/*
 * The reply goes to ContactUploadCallback, which reads notifier2, syncType and reportFailure from
 * this task to record per-contact progress and failures. That callback ends the task through the
 * inherited listener and notifier. getTransferTask returns the task itself, so a BackupItem queue
 * runs it directly.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.content.Context;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.media.contacts.ContactUploadRequest;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupItem;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

import java.util.List;

import org.json.JSONException;

/**
 * Uploads one batch of contacts, up to 100 from loadPendingUploads, as a single BaseRequest.
 */
public class ContactBackupTask extends FileTransferTask implements BackupItem
{
  /**
   * Taken from BackupService once, at construction; getStatusCallbacks instead asks BackupService
   * again on every call.
   */
  final ProgressTracker notifier2;
  final SyncState syncType;

  private final List contacts;

  public ContactBackupTask(List contacts)
  {
    super(null, null);
    this.notifier2 = BackupService.getProgress();
    this.syncType = SyncState.BACKING_UP_CONTACTS;
    this.contacts = contacts;
  }

  @Override
  public final void startTransfer(FsioSessionWrapper session, Context context)
  {
    // A cancelled task sends nothing and reports neither progress nor failure.
    if(!this.cancelled)
    {
      try
      {
        ContactUploadRequest requ = new ContactUploadRequest(this.contacts);
        session.sendRequest(new BaseRequest(requ), new ContactUploadCallback(this));
      }
      catch(JSONException ex)
      {
        // reportFailure runs once for the whole batch rather than once per contact, and no
        // ContactUploadCallback is invoked.
        reportFailure();
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Queues a failed contact upload to analytics and adds 0 and 1 to the progress counts, the
   * mirror of the 1 and 0 that the callback adds for each success.
   */
  final void reportFailure()
  {
    AnalyticsWrapper.queueUpload(ContentType.CONTACTS, false, true);
    this.notifier2.addProgress(this.syncType, 0, 1);
  }

  @Override
  public final FileTransferTask getTransferTask()
  {
    return this;
  }

  @Override
  protected final ProgressTracker getStatusCallbacks()
  {
    return BackupService.getProgress();
  }

  @Override
  protected final SyncState getTransferType()
  {
    return SyncState.BACKING_UP_CONTACTS;
  }
}
