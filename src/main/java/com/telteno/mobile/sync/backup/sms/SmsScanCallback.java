/*
 * Connects the journal reset started by SmsScanner to its local scan: each finished journal batch
 * starts an SMS fetch for the scanner's current folder, and an error marks the scan cancelled and
 * ends it.
 */
package com.telteno.mobile.sync.backup.sms;

import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.util.Logger;

final class SmsScanCallback implements JournalCallback {
    final SmsScanner scanner;

    SmsScanCallback(SmsScanner owner) {
        scanner = owner;
    }

    @Override
    public final void onProgress(int current, int total) {
        // noop
    }

    @Override
    public final void onBatchDone(int batchSize) {
        scanner.fetchSms(scanner.currentType);
    }

    @Override
    public final void onError(Exception ex) {
        Logger.debug("SmsScanner", "Failed to fetch SMS journals: " + ex.getMessage());
        BackupScannerService.getScanState().setCancelled();
        scanner.listener.onScanFinished();
    }
}
