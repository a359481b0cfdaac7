/*
 * Asks the backend to resynchronize every cloud device folder, at most once per five minutes.
 * refresh either sends one batched RESYNCHRONIZE_DATA request or, when the throttle says it is too
 * early, posts a DeviceSyncRefreshTask that calls refresh again after the interval. onRequestDone
 * matches the reply against pendingRequest and then clears it, so a refresh made while a request
 * is in flight only logs. The timestamps and pendingRunnable are shared with that task class.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.devicefolder.BatchJobsRequest;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.backend.devicefolder.DeviceFolderBatchRequest;
import com.telteno.mobile.backend.devicefolder.DeviceOperation;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class AutoUploadManager extends ThrottledRefresher
  implements RequestListener
{
  static final String LOG_TAG3 = AutoUploadManager.class.getSimpleName();
  private BatchJobsRequest pendingRequest;
  Runnable pendingRunnable;
  /**
   * 300000 ms is five minutes. It serves both as the throttle window and as the delay of the retry
   * task.
   */
  private final long refreshIntervalMs = 300000L;
  private long lastAttemptTime;
  private long lastSuccessTime;

  public AutoUploadManager(FsioSessionWrapper session)
  {
    super(session);
  }

  public final void refresh()
  {
    if (this.pendingRequest == null)
    {
      long now = System.currentTimeMillis();
      // Example: a failed attempt at t=0 leaves lastAttemptTime at 0, so the next send is allowed
      // only from t=300000, even though nothing has succeeded.
      if (isResyncNeeded(now, this.lastAttemptTime, this.lastSuccessTime, this.refreshIntervalMs))
      {
        Map allDeviceFolders = SyncDatabase.getDevicesByFolder();
        List syncFolders = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) allDeviceFolders.entrySet())
        {
          DeviceFolder folder = (DeviceFolder)entry.getValue();
          // A null map value fails the assertion and throws, which aborts refresh before
          // lastAttemptTime is updated.
          Assert.assertNotNull(folder);
          if (folder.isCloudFolder()) {
            syncFolders.add(folder);
          }
        }
        this.lastAttemptTime = now;
        Logger.debug(LOG_TAG3, "all devices: " + allDeviceFolders.size() + ", es: " + syncFolders.size() + ", now: " + now);
        if (syncFolders.size() > 0)
        {
          DeviceFolderBatchRequest reqs = new DeviceFolderBatchRequest(syncFolders, DeviceOperation.RESYNCHRONIZE_DATA);
          this.pendingRequest = new BatchJobsRequest(reqs);
          this.syncService.sendRequest(this.pendingRequest, this);
        }
        else
        {
          Logger.debug(LOG_TAG3, "no devices to update");
          // With no cloud folders there is nothing to send, so the attempt counts as an immediate
          // success.
          this.lastSuccessTime = now;
        }
      }
      else if (this.pendingRunnable == null)
      {
        this.pendingRunnable = new DeviceSyncRefreshTask(this, now);
        this.handler.postDelayed(this.pendingRunnable, this.refreshIntervalMs);
      }
    }
    else
    {
      Logger.debug(LOG_TAG3, "trigger, nothing to do, already in progress");
    }
  }

  public final void cancel()
  {
    if (this.pendingRequest != null)
    {
      Logger.debug(LOG_TAG3, "canceling req");
      this.syncService.cancelRequest(this.pendingRequest);
    }
    if (this.pendingRunnable != null)
    {
      Logger.debug(LOG_TAG3, "canceling runnable");
      this.handler.removeCallbacks(this.pendingRunnable);
    }
  }

  @Override
  public final void onRequestDone(BackendRequest request)
  {
    // Replies to other or earlier requests are ignored. A failure records no success, so only
    // lastAttemptTime throttles the next try.
    if ((request != null) && (request == this.pendingRequest)) {
      if (request.isSuccessful())
      {
        this.lastSuccessTime = System.currentTimeMillis();
        Logger.debug(LOG_TAG3, "success, now: " + this.lastSuccessTime);
      }
      else
      {
        Logger.warn(LOG_TAG3, "failure, now: " + System.currentTimeMillis());
      }
      this.pendingRequest = null;
    }
  }
}
