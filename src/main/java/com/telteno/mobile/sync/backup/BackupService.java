/*
 * Uploads pending backup items through the inherited transfer queue and reports progress, state
 * and results. Commands arrive as action intents: resume starts or continues, pause cancels active
 * transfers, cancel resets and stops, update re-notifies the listener. Running, paused and quota
 * flags and the progress are static, so the controller and other screens read them without the
 * service. proceedBackup picks pause, upload or stop; when a queue finishes with no failures it
 * calls proceedBackup again, and on failure or no work it stops. A SyncTimer refreshes account
 * details, and onAccountInfoUpdated clears the quota flag once enough space is free.
 */
package com.telteno.mobile.sync.backup;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.SyncListener;
import com.telteno.mobile.sync.SyncTimer;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.cache.BackupItem;
import com.telteno.mobile.sync.backup.contacts.ContactBackupDBManager;
import com.telteno.mobile.sync.backup.contacts.ContactBackupTask;
import com.telteno.mobile.sync.backup.sms.SmsDbManager;
import com.telteno.mobile.sync.backup.sms.SmsUploadTask;
import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.BackupProgress;
import com.telteno.mobile.sync.notification.ProgressListener;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.notification.SyncNotification;
import com.telteno.mobile.sync.notification.SyncNotificationFactory;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ServiceState;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.TransferHandler;

import java.util.Collection;
import java.util.Iterator;

/**
 * Basic backup service.
 */
public class BackupService extends FileTransferService implements SyncListener {

  public static final String resumeAction = BackupService.class.getName() + "_RESUME";
  public static final String pauseAction = BackupService.class.getName() + "_PAUSE";
  public static final String cancelAction = BackupService.class.getName() + "_CANCEL";
  public static final String updateAction = BackupService.class.getName() + "_UPDATE";
  /**
   * running and paused are set together: resume sets running and clears paused, pause does the
   * reverse, stop clears both.
   */
  private static boolean running = false;
  static boolean paused = false;
  private static boolean quotaExceeded = false;
  private static final BackupProgress progress = new BackupProgress();
  /**
   * Set to 0 after each transfer event and to the passed value by onBytesTransferred.
   */
  private static long lastActivityTime;
  protected SyncNotification notifier;
  private SyncTimer syncManager;
  private BatteryReceiver batteryReceiver;
  private static BackupService instance;

  @Override
  public final void onTaskCanceled(final Object task) {
    prepareTask((FileTransferTask) task);
  }

  @Override
  public final void prepareTask(final FileTransferTask task) {
    // While paused, tasks are not prepared, including tasks handed back through onTaskCanceled.
    if (paused) {
      return;
    }
    super.prepareTask(task);
  }

  public static BackupProgress getProgress() {
    return progress;
  }

  /**
   * An instance for the screens that follow the backup. Its state methods read the shared
   * progress, so it need not be the running service.
   */
  public static BackupService getInstance() {
    if (instance == null) {
      instance = new BackupService();
    }
    return instance;
  }

  public final SyncState getState() {
    return progress.getState();
  }

  /**
   * The progress keeps one listener, so this replaces any listener set before.
   */
  public final void setProgressListener(ProgressListener listener) {
    progress.setListener(listener);
  }

  public static boolean isQuotaExceeded() {
    return quotaExceeded;
  }

  public static void setQuotaExceeded(boolean quotaExceeded) {
    BackupService.quotaExceeded = quotaExceeded;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    // A service created while not running with the quota exceeded refreshes account details at
    // once, so the quota may be cleared.
    if (!running && quotaExceeded) {
      startSyncManager();
    }

    // The receiver must exist before any resume command, since onStartCommand reads its batteryOk
    // flag.
    batteryReceiver = new BatteryReceiver(this);
    final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    registerReceiver(batteryReceiver, intentFilter);

    if (syncManager == null) {
      syncManager = new SyncTimer(((SyncApplication) getApplication()).getApiClient(), 0L);
      syncManager.addListener(this);
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    Logger.debug("BackupService", "onStartCommand");
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        Logger.debug("BackupService", "action: " + action);
        if (pauseAction.equals(action)) {
          pauseBackup();
        } else if (resumeAction.equals(action)) {
          // With low battery the resume is dropped and nothing retries it here; with the quota
          // exceeded the account is refreshed instead of uploading.
          if (batteryReceiver.batteryOk) {
            if (quotaExceeded) {
              startSyncManager();
            } else {
              resumeBackup();
            }
          } else {
            Logger.debug("BackupService", "Battery LOW. Skip backup");
          }
        } else if (cancelAction.equals(action)) {
          // Reset comes before setCancelled so the cancelled state is not wiped by the reset.
          progress.reset();
          progress.setCancelled();
          stopBackup();
        } else if (updateAction.equals(action)) {
          progress.notifyListener();
        }
      } else {
        Logger.warn("BackupService", "action is null");
      }
    }
    // Redeliver: if the process is killed, the system restarts the service with the last intent.
    return START_REDELIVER_INTENT;
  }

  /**
   * Leaves both flags false, so the next resume counts as a fresh start and resets progress.
   */
  private void stopBackup() {
    uploadQueue.cancelAll();
    progress.setCompleted();
    stopSelf();
    running = false;
    paused = false;
  }

  final void pauseBackup() {
    // Active transfers are cancelled only when a queue exists and holds a current task.
    if (uploadQueue != null && uploadQueue.getCurrentTask() != null) {
      uploadQueue.cancelAll();
    }
    progress.setPaused();
    paused = true;
    running = false;
  }

  final void resumeBackup() {
    // Resuming from pause keeps the existing progress, and so does a second resume of a running
    // backup (two scans that ended before the first resume arrived). A fresh start resets it.
    if (paused) {
      progress.notifyListener();
    } else if (!running) {
      progress.reset();
    }
    paused = false;
    running = true;
    // proceedBackup runs after the flags change, so it sees paused false and running true.
    proceedBackup();
  }

  @Override
  protected final boolean startUpload(final FileTransferTask task) {
    if (notifier == null) {
      notifier = SyncNotificationFactory.createBackupNotification(this);
    }
    // An empty queue is replaced by a new TransferHandler before enqueuing, so each batch starts
    // on a fresh handler.
    if (uploadQueue.size() == 0) {
      uploadQueue = new TransferHandler(this);
    }
    task.setNotifier(uploadQueue);
    task.setListener(this);
    return uploadQueue.enqueue(task);
  }

  private void proceedBackup() {
    Logger.debug("BackupService", "proceedBackup, paused: " + paused);
    if (paused) {
      AnalyticsWrapper.flushAutomaticUploadQueue();
      progress.setPaused();
    } else if (!quotaExceeded && hasPendingChanges()) {
      if (canUpload()) {
        final ServiceState state = ServiceState.START;
        final Intent stateIntent = new Intent();
        stateIntent.putExtra("state_extra", state.toString());
        if (this instanceof BackupService) {
          stateIntent.setAction("sync.broadcast.servicestate.backup");
        }
        sendBroadcast(stateIntent);
        startUploads();
      } else {
        AnalyticsWrapper.flushAutomaticUploadQueue();
        sendBroadcast(new Intent("com.telteno.mobile.sync.backup.FINISHED"));
        pauseBackup();
      }
    } else {
      AnalyticsWrapper.flushAutomaticUploadQueue();
      stopBackup();
    }
  }

  private static boolean canUpload() {
    if (quotaExceeded) {
      Logger.debug("BackupService", "Can't perform upload: Quota is exceeded");
    } else if (OfflineState.isOffline()) {
      Logger.debug("BackupService", "Can't perform upload: offline mode is on");
    } else {
      return true;
    }
    return false;
  }

  /**
   * canUpload is read once before the loop, so one check applies to every item; an empty
   * collection leaves uploadStarted false and stops the backup.
   */
  private void startUploads() {
    final Collection items = BackupDbManager.getPendingItems();
    final boolean canUpload = canUpload();
    boolean uploadStarted = false;

    for (Iterator i = items.iterator(); i.hasNext();) {
      final BackupItem item = (BackupItem) i.next();
      if (canUpload) {
        final FileTransferTask task = item.getTransferTask();
        uploadStarted = true;
        startUpload(task);
      }
    }

    if (!uploadStarted) {
      AnalyticsWrapper.flushAutomaticUploadQueue();
      Logger.warn("BackupService", "Upload not started.");
      stopBackup();
    } else {
      lastActivityTime = 0;
    }
  }

  @Override
  public final void onTransferFailed(final FileTransferTask task) {
    lastActivityTime = 0;
    // Contact and SMS tasks are counted by their own type; any other task's type comes from its
    // name through the content-type registry.
    if (task.getClass().equals(ContactBackupTask.class)) {
      AnalyticsWrapper.queueUpload(ContentType.CONTACTS, false, true);
    } else if (task.getClass().equals(SmsUploadTask.class)) {
      AnalyticsWrapper.queueUpload(ContentType.SMS, false, true);
    } else {
      AnalyticsWrapper.queueUpload(ContentTypeRegistry.getContentType(StringUtils.toContentKey(task.getName2())), false, true);
    }
  }

  @Override
  public final void onTransferPaused(final FileTransferTask task) {
    pauseBackup();
    lastActivityTime = 0;
    return;
  }

  @Override
  public final void onTransferCompleted(final FileTransferTask task) {
    lastActivityTime = 0;
    AnalyticsWrapper.queueUpload(ContentTypeRegistry.getContentType(StringUtils.toContentKey(task.getName2())), true, true);
  }

  @Override
  public final void onBytesTransferred(long lastActivityTime) {
    BackupService.lastActivityTime = lastActivityTime;
  }

  @Override
  public final void onQueueFinished(final FileTransferTask task, final long total, final long failed) {
    Logger.debug("BackupService", "onFileTransfersCompleted total: " + total + " failed: " + failed);
    if (failed == 0) {
      if (task.getClass().equals(ContactBackupTask.class)) {
        sendBroadcast(new Intent("com.telteno.mobile.sync.backup.contact.SUCCESS"));
      } else if (task.getClass().equals(SmsUploadTask.class)) {
        sendBroadcast(new Intent("com.telteno.mobile.sync.backup.message.SUCCESS"));
      }

      // Calls proceedBackup again, which reads the pending items and starts the next batch or
      // stops.
      proceedBackup();
    } else {
      if (!uploadQueue.isIdle()) {
        uploadQueue.stopTasks();
      }

      // A quota failure triggers an account refresh so the backup can resume once space frees up.
      if (quotaExceeded) {
        startSyncManager();
      }

      progress.setFailed();

      // The failed extra lets BackupBroadcastReceiver tell this end apart from the offline or
      // quota pause.
      final Intent intent = new Intent("com.telteno.mobile.sync.backup.FINISHED");
      intent.putExtra("com.telteno.mobile.sync.backup.extra.FAILED", true);
      sendBroadcast(intent);

      stopBackup();
    }
    lastActivityTime = 0;
  }


  /**
   * Creates the timer lazily with the same API client and listener as onCreate, then asks it to
   * refresh.
   */
  private void startSyncManager() {
    if (syncManager == null) {
      syncManager = new SyncTimer(((SyncApplication) getApplication()).getApiClient(), 0L);
      syncManager.addListener(this);
    }

    syncManager.refresh();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.debug("BackupService", "onDestroy");
    if (syncManager != null) {
      syncManager.cancel();
      syncManager = null;
    }
    // The battery receiver registered in onCreate is removed before stopBackup clears the running
    // flags.
    unregisterReceiver(batteryReceiver);
    stopBackup();
  }

  public static boolean isRunning() {
    return running;
  }

  public static boolean isBackupPaused() {
    return paused;
  }

  @Override
  public final boolean isAborted() {
    return paused;
  }

  /**
   * Returns true as soon as any content type has backup enabled; it does not read pending counts.
   */
  public static boolean hasPendingChanges() {
    final ContentType[] allValues = ContentType.values();
    for (int i = 0; i < allValues.length; i++) {
      if (SyncSettings.isBackupEnabled(allValues[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unlike hasPendingChanges this checks actual work: at least one file, SMS or contact awaiting
   * sync, and the service must be idle, online and under quota.
   */
  public static boolean needsBackup() {
    return !running
            && !quotaExceeded
            && !OfflineState.isOffline()
            && (BackupCacheManager.getCountOfFilesNeedingBackup() > 0L
                || SmsDbManager.countPendingSync() > 0L
                || ContactBackupDBManager.countPendingSync() > 0L);
  }

  @Override
  public final void onAccountInfoUpdated(final AccountDetails accountDetails) {

    if (accountDetails == null) {
      return;
    }

    final double quota = accountDetails.getQuota();
    final double total = accountDetails.getTotal();
    // Needs more than 1000000 free between quota and total: quota 5000000 and total 4500000 leave
    // 500000, so the flag stays set.
    if (quota - total > 1000000) {
      quotaExceeded = false;
      if (hasPausedTasks()) {
        resumeBackup();
      }
    }
  }

  public static int getProgressPercent() {
    return progress.getBytesPercentage();
  }

}
