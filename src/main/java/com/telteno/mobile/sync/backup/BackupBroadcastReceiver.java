/*
 * Turns backup broadcasts into pending-flag updates, backup resumes and sync-time stamps on the
 * device folder. On scan finished it clears the pending flag of each category whose pending count
 * is zero, asks the controller to resume, then stamps the current time for SMS and contacts if
 * nothing of theirs is pending. On contact or message success it stamps just that category's time.
 * Each stamp builds a new DeviceFolderSync with the controller as its listener, so the
 * controller's onResult logs the outcome.
 */
package com.telteno.mobile.sync.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.devicefolder.DeviceFolderMetadata;
import com.telteno.mobile.backend.devicefolder.DeviceFolderSync;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.DateParser;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.cache.BackupCacheManager;
import com.telteno.mobile.sync.backup.contacts.ContactBackupDBManager;
import com.telteno.mobile.sync.backup.sms.SmsDbManager;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

public class BackupBroadcastReceiver extends BroadcastReceiver {

    /**
     * Supplies resumeBackup and also serves as the DeviceFolderListener for every folder update
     * sent from here.
     */
    final BackupController controller;

    public BackupBroadcastReceiver(
            BackupController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Both times are locals that start as null on each broadcast, so a metadata object carries
        // only the times set during this call, with null in every other slot.
        String contactSyncTime = null;
        String messageSyncTime = null;
        if (intentAction.equals("com.telteno.mobile.sync.scan.FINISHED")) {
            Logger.debug("BackupController", "Scanner finished");
            long smsCount = SmsDbManager.countPendingSync();
            // A zero count means the scan found nothing new for SMS, so the pending flag is
            // cleared; a non-zero count leaves the flag as it was rather than setting it.
            if (smsCount == 0) {
                SyncSettings.setPendingChanges(ContentType.SMS, false);
            }

            long contactsCount = ContactBackupDBManager.countPendingSync();
            if (contactsCount == 0) {
                SyncSettings.setPendingChanges(ContentType.CONTACTS, false);
            }

            long filesCount = BackupCacheManager.getCountOfFilesNeedingBackup();
            // Images and videos share one file count, so both media flags are cleared together or
            // not at all.
            if (filesCount == 0) {
                SyncSettings.setPendingChanges(ContentType.MEDIA_IMAGE, false);
                SyncSettings.setPendingChanges(ContentType.MEDIA_VIDEO, false);
            }

            // Resume runs after the flags are updated; the controller starts the backup service
            // only when BackupService.needsBackup() reports work.
            controller.resumeBackup(context);

            // Updates sync time based on scan results
            boolean smsSync = SmsDbManager.countPendingSync() == 0;
            boolean contactsSync = ContactBackupDBManager.countPendingSync() == 0;
            if (smsSync) {
                messageSyncTime = DateParser.formatCurrentTime();
            }
            if (contactsSync) {
                contactSyncTime = DateParser.formatCurrentTime();
            }
            // Only one folder update is sent even when both times are set, e.g. no SMS and no
            // contacts pending gives one metadata with both times filled.
            if (messageSyncTime != null || contactSyncTime != null) {
                DeviceFolderSync folderSync = new DeviceFolderSync(((SyncApplication) SyncApplication.getAppContext()).getApiClient(), controller);
                folderSync.createFolder(new DeviceFolderMetadata(null, null, null, messageSyncTime, contactSyncTime));
            }
        } else if (intentAction.equals("com.telteno.mobile.sync.backup.FINISHED")) {
            if (intent.getExtras() != null
                    && intent.getExtras().getBoolean(
                    "com.telteno.mobile.sync.backup.extra.FAILED")) {
            }
        } else if (intentAction.equals("com.telteno.mobile.sync.backup.contact.SUCCESS")) {
            // In this branch messageSyncTime is still null, so the metadata updates the contact
            // time alone.
            contactSyncTime = DateParser.formatCurrentTime();
            if (contactSyncTime != null || messageSyncTime != null) {
                DeviceFolderSync folderSync = new DeviceFolderSync(((SyncApplication) SyncApplication.getAppContext()).getApiClient(), controller);
                folderSync.createFolder(new DeviceFolderMetadata(null, null, null, messageSyncTime, contactSyncTime));
            }
        } else if (intentAction.equals("com.telteno.mobile.sync.backup.message.SUCCESS")) {
            // Mirror of the contact branch: only the message time is filled in.
            messageSyncTime = DateParser.formatCurrentTime();
            if (contactSyncTime != null || messageSyncTime != null) {
                DeviceFolderSync folderSync = new DeviceFolderSync(((SyncApplication) SyncApplication.getAppContext()).getApiClient(), controller);
                folderSync.createFolder(new DeviceFolderMetadata(null, null, null, messageSyncTime, contactSyncTime));
            }
        }
    }

}
