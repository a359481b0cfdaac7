/*
 * Drives backup from outside the services by sending action intents to BackupScannerService and
 * BackupService. startBackup decides by the services' static flags whether to resume a paused
 * backup, start a scan or refresh progress; a finished scan comes back through
 * BackupBroadcastReceiver, which calls resumeBackup. restartBackup cancels both services and
 * starts again after a delay on a Handler. registerReceivers must run before unregisterReceivers,
 * as the receiver field is set only there.
 */
package com.telteno.mobile.sync.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.telteno.mobile.backend.devicefolder.DeviceFolderListener;
import com.telteno.mobile.backend.devicefolder.DeviceFolderResult;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Starts and stops the backup processes.
 */
public final class BackupController implements DeviceFolderListener {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the controller.
     */
    private final Handler handler = new Handler();
    /**
     * The two intents are reused for every command; each call sets the action before starting the
     * service.
     */
    Intent backupIntent;
    Intent scannerIntent;
    private BroadcastReceiver receiver;

    public BackupController(final Context context) {
        backupIntent = new Intent(context, BackupService.class);
        scannerIntent = new Intent(context, BackupScannerService.class);
    }

    public final void registerReceivers(final SyncApplication application) {

        // Each call replaces the stored receiver, so unregisterReceivers can only remove the one
        // from the latest registration.
        receiver = new BackupBroadcastReceiver(this);

        final IntentFilter intentFilter = new IntentFilter("com.telteno.mobile.sync.scan.FINISHED");
        intentFilter.addAction("com.telteno.mobile.sync.backup.FINISHED");
        intentFilter.addAction("com.telteno.mobile.sync.backup.contact.SUCCESS");
        intentFilter.addAction("com.telteno.mobile.sync.backup.message.SUCCESS");
        application.registerReceiver(receiver, intentFilter);
    }

    public final void unregisterReceivers(final SyncApplication application) {
        application.unregisterReceiver(receiver);
    }

    public final void cancelBackup(final Context context) {
        Logger.debug("BackupController", "cancelBackup");

        // Both services are cancelled through their own cancel action; the scanner cancel follows
        // the backup cancel.
        backupIntent.setAction(BackupService.cancelAction);
        context.startService(backupIntent);

        scannerIntent.setAction(BackupScannerService.cancelAction);
        context.startService(scannerIntent);

    }

    public final void restartBackup(final Context context) {
        cancelBackup(context);
        // Delay the actual start of the backup
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new StartBackupTask(this, context), 2000);
    }

    public final void startBackup(final Context context) {
        Logger.debug("BackupController", "startBackup");
        // Nothing happens unless backup is enabled and a device name of at least one character is
        // set.
        if (SyncSettings.isBackupEnabled()) {
            if (SyncSettings.getDeviceName().length() > 0) {
                // Paused is checked first, so a paused backup resumes instead of scanning again.
                if (BackupService.isBackupPaused()) {
                    resumeBackup(context);
                } else if (!BackupService.isRunning()) {
                    // Start scans for new items
                    Logger.debug("BackupController", "startScan");
                    scannerIntent.setAction(BackupScannerService.startAction);
                    context.startService(scannerIntent);
                } else if (BackupService.isRunning()) {
                    // Service is active, so update its progress
                    backupIntent.setAction(BackupService.updateAction);
                    context.startService(backupIntent);
                }
            }
        }
    }

    /**
     * Package-private: used by startBackup and by BackupBroadcastReceiver after a scan; it sends
     * nothing when needsBackup is false, e.g. while the service runs or the quota is exceeded.
     */
    final void resumeBackup(final Context context) {
        if (BackupService.needsBackup()) {
            backupIntent.setAction(BackupService.resumeAction);
            context.startService(backupIntent);
        }
    }

    @Override
    public final void onResult(final DeviceFolderResult status) {
        Logger.debug("BackupController", "Synchronization time updated, status: " + status);
    }

}
