/*
 * Uploads a fixed list of SMS entries as one batch request and serves as its own backup queue
 * item. startTransfer wraps the list in SmsUploadBatch and BaseRequest and sends it on the given
 * session. SmsBackupCallback handles the reply and reads backupNotifier, operation, notifier and
 * listener from this task.
 */
package com.telteno.mobile.sync.backup.sms;

import android.content.Context;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.media.batch.SmsUploadBatch;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupItem;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

import java.util.List;

public final class SmsBackupTask extends FileTransferTask implements BackupItem {
    /**
     * Package-private so SmsBackupCallback can update progress; it is the same tracker that
     * getStatusCallbacks returns.
     */
    final ProgressTracker backupNotifier = BackupService.getProgress();
    final SyncState operation = SyncState.BACKING_UP_SMS;
    private final List messages;

    public SmsBackupTask(List messages) {
        super(null, null);
        this.messages = messages;
    }

    @Override
    public void startTransfer(FsioSessionWrapper session, Context context) {
        // A task cancelled before its turn sends nothing, so no callback and no progress follow.
        if (cancelled) {
            return;
        }
        SmsUploadBatch request = new SmsUploadBatch(messages);
        BaseRequest wrapped = new BaseRequest(request);
        session.sendRequest(wrapped, new SmsBackupCallback(this));
    }

    @Override
    protected ProgressTracker getStatusCallbacks() {
        return BackupService.getProgress();
    }

    @Override
    protected SyncState getTransferType() {
        return SyncState.BACKING_UP_SMS;
    }

    @Override
    public FileTransferTask getTransferTask() {
        return this;
    }
}
