/*
 * Relays the outcome of a ContactBackupController's journal fetch: success starts the contact
 * fetcher, and failure ends the scan as cancelled.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.backup.JournalCallback;
import com.telteno.mobile.sync.util.Logger;

final class ContactJournalCallback implements JournalCallback
{
    final ContactBackupController controller;

    ContactJournalCallback(ContactBackupController controller)
    {
        this.controller = controller;
    }

    /**
     * Progress is ignored here.
     */
    @Override
    public final void onProgress(int position, int totalCount)
    {
    }

    @Override
    public final void onBatchDone(int totalCount)
    {
        // Stored on the controller so its stop method can cancel it. The backup path passes true,
        // while the controller's restore path passes false.
        controller.journalProcessor = new ContactFetcherTask(controller.accountName, true, controller);
        controller.journalProcessor.execute((Void)null);
    }

    @Override
    public final void onError(Exception exception)
    {
        Logger.warning("ContactScanner", "Failed to fetch contact journals: " + exception.getMessage());
        // The scan is marked cancelled, not failed, before the listener is told it is finished.
        BackupScannerService.getScanState().setCancelled();
        controller.listener.onScanFinished();
    }
}
