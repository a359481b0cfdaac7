/*
 * Offers one static method per notification kind. Each method wraps the matching status object in
 * a notification source, wraps that source in a SyncNotification, posts it at once and returns it.
 * Because SyncNotification derives its ID from the source's class name, each kind has exactly one
 * slot. Calling a method again while that kind is still updating only logs and returns a
 * notification that is never shown.
 */
package com.telteno.mobile.sync.notification;

import android.content.Context;

import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.filetransfer.FileTransferService;
import com.telteno.mobile.sync.offline.OfflineService;
import com.telteno.mobile.sync.util.Logger;

import java.util.Date;

/**
 * Public interface for creating notifications
 */
public abstract class SyncNotificationFactory
{

	public static SyncNotification createSubscriptionNotification(Context context, Date currentDate, Date expiryDate)
	{
		// The message is fixed here, from the dates given, and is not refreshed by later updates.
		SubscriptionNotification source = new SubscriptionNotification(currentDate, expiryDate);
        SyncNotification notification = new SyncNotification(context, source);
        notification.postNotification();
        return notification;
	}
	
	public static SyncNotification createBackupNotification(Context context) {
		
		Logger.log("SyncNotificationFactory", "showBackupNotification");
		
		// The source reads BackupService's shared progress object, so updates follow the backup as
		// it runs without further calls.
		BackupNotification source = new BackupNotification(BackupService.getProgress());
		SyncNotification notification = new SyncNotification(context, source);
		notification.postNotification();
        return notification;
	}
	
	public static SyncNotification createUploadNotification(Context context) {
		
		Logger.log("SyncNotificationFactory", "showUploadNotification");
		
		UploadNotification source = new UploadNotification(
		        FileTransferService.getUploadStatus());
		// Posting happens inside the factory, so callers need not call postNotification
		// themselves. The returned object is only a handle.
		SyncNotification notification = new SyncNotification(context, source);
		notification.postNotification();
        return notification;
	}
	
	public static SyncNotification createDownloadNotification(Context context) {
		
		Logger.log("SyncNotificationFactory", "showDownloadNotification");
		
		DownloadNotification source = new DownloadNotification(
		        FileTransferService.getDownloadStatus());
		SyncNotification notification = new SyncNotification(context, source);
		notification.postNotification();
        return notification;
	}
	
	public static SyncNotification createOfflineDownloadNotification(Context context) {
		
		Logger.log("SyncNotificationFactory", "showOfflineDownloadNotification");
		
		// ActiveDownloadNotification is a different class from DownloadNotification. Its ID
		// differs too, so offline and regular downloads can be shown at the same time.
		ActiveDownloadNotification source = new ActiveDownloadNotification(
				OfflineService.getTaskManager());
		SyncNotification notification = new SyncNotification(context, source);
		notification.postNotification();
        return notification;
	}

	public static SyncNotification createScanningNotification(Context context)
	{
		Logger.log("SyncNotificationFactory", "showScanningNotification");
		
		// Scanning gets its state from BackupScannerService rather than BackupService, so it shows
		// separately from the backup notification.
		ScanningNotification source = new ScanningNotification(BackupScannerService.getScanState());
		SyncNotification notification = new SyncNotification(context, source);
		notification.postNotification();
        return notification;
	}	
}
