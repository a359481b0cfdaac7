/*
 * Runnable that carries out one intent action on the BackupScannerService. A cancel stops
 * scanning. A start builds the scan queue, resets the shared scan state, shows the scanning
 * notification and starts the first scanner. Any other action fails an assertion.
 */
package com.telteno.mobile.sync.backup;

import android.content.Intent;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.backup.cache.MediaScanController;
import com.telteno.mobile.sync.backup.contacts.ContactBackupController;
import com.telteno.mobile.sync.backup.sms.SmsScanner;
import com.telteno.mobile.sync.notification.SyncNotificationFactory;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.LinkedList;

import junit.framework.Assert;

final class ServiceActionRunnable implements Runnable
  {
  final Intent intent;
  final BackupScannerService service;
  
  ServiceActionRunnable(BackupScannerService service, Intent intent) {
    this.service= service;
    this.intent= intent;
  }

  @Override
  public final void run() {
    if (intent.getAction().equals(BackupScannerService.cancelAction)) {
      service.stopScanning();

    } else if (intent.getAction().equals(BackupScannerService.startAction)) {
      // A non-null queue marks a scan in progress, so a second start is only logged.
      if (service.scanQueue == null) {
        service.scanQueue= new LinkedList();
        BackupScannerService.getScanState().reset();
        SyncNotificationFactory.createScanningNotification(service);
        
        // Media is always scanned; SMS and contacts are scanned only when settings mark them as
        // having pending changes.
        service.scanQueue.add(new MediaScanController());

        if (SyncSettings.isTypePending(ContentType.SMS)) {
          service.scanQueue.add(new SmsScanner());
        }
        
        if (SyncSettings.isTypePending(ContentType.CONTACTS)) {
          service.scanQueue.add(new ContactBackupController());
        }

        service.startNextScanner();
        
      } else {
        Logger.debug("BackupScannerService", "Service already running");
      }
    } else {
      Assert.fail("Unknown action.");
    }
  }
}
