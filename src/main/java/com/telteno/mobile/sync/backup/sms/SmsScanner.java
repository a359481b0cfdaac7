/*
 * Scans local SMS for backup in a fixed order. start resets the remote journal, and the journal
 * callback then starts a fetch of the inbox. onFetched saves the entries and starts the sent
 * folder, and after sent the listener is asked for the next scanner. Progress from both folders is
 * summed into the shared scan state, and any fetch failure marks the scan failed and finishes it.
 */
package com.telteno.mobile.sync.backup.sms;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.BackupLifecycle;
import com.telteno.mobile.sync.backup.BackupListener;
import com.telteno.mobile.sync.backup.BackupScannerService;
import com.telteno.mobile.sync.notification.SyncState;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

public final class SmsScanner implements SmsFetchListener, BackupLifecycle {
    private String baseUrl;
    private SmsJournalTask journalTask;
    MailFolder currentType;
    private SmsFetcherTask fetcher;
    BackupListener listener;
    private int inboxCount;
    private int sentCount;

    @Override
    public final boolean isRunning() {
        // A pending start is consumed here: the flag is cleared, pending changes are set, and the
        // scanner reports running whether or not backup is enabled.
        if (SyncSettings.isPendingStart(ContentType.SMS)) {
            SyncSettings.setPendingStart(ContentType.SMS, false);
            SyncSettings.setPendingChanges(ContentType.SMS, true);
            return true;
        }
        else {
            return SyncSettings.isBackupEnabled(ContentType.SMS);
        }
    }

    @Override
    public final void start(Context context, BackupListener listener) {
        currentType = MailFolder.INBOX;
        this.listener = listener;
        baseUrl = SyncSettings.getDeviceId();
        SyncApplication app = (SyncApplication) context.getApplicationContext();
        journalTask = new SmsJournalTask(baseUrl,
                                         new SmsScanCallback(this),
                                         app.getApiClient());
        journalTask.resetJournal();
    }

    void fetchSms(MailFolder type) {
        // true makes the fetcher return SmsEntry objects, which onFetched stores.
        fetcher = new SmsFetcherTask(baseUrl, true, this);
        fetcher.execute(new MailFolder[] { type });
    }

    @Override
    public final void stop() {
        if (journalTask != null) {
            journalTask.cancelPending();
        }
        if (fetcher != null) {
            fetcher.cancel(true);
        }
    }

    @Override
    public void onFetched(List<Object> pFetched, List<String> pFetchedSerialized) {
        SmsDbManager.saveNewMessages((List<SmsEntry>) (Object) pFetched);
        if (currentType.equals(MailFolder.INBOX)) {
            currentType = MailFolder.SENT;
            fetchSms(currentType);
        } else {
            listener.onRequestNextScanner();
        }
    }

    @Override
    public void onProgress(Integer pProgress) {
        if (currentType.equals(MailFolder.INBOX)) {
            // Each folder's count is kept separately because every fetch starts a new task whose
            // count begins at zero, so the shown total is inbox plus sent.
            inboxCount = pProgress;
        } else {
            sentCount = pProgress;
        }
        BackupScannerService.getScanState().setState(SyncState.SCANNING_SMS, inboxCount + sentCount);
    }

    @Override
    public void onFailed(SmsException pEx) {
        BackupScannerService.getScanState().addItemName(SyncState.SCANNING_SMS, pEx.getLocalizedMessage());
        BackupScannerService.getScanState().setFailed();
        listener.onScanFinished();
    }
}
