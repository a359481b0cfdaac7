/*
 * Handles the server reply to one SMS upload batch sent by SmsBackupTask. A failed request records
 * one error message and counts every entry of the batch as failed. Otherwise each entry is checked
 * on its own result, marked in SmsDbManager, and counted as done or failed in the task's progress
 * tracker. After either path the task is handed to its notifier, and onQueueFinished reports the
 * totals when finishTask returns false.
 */
package com.telteno.mobile.sync.backup.sms;

import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.util.Logger;

final class SmsBackupCallback implements RequestListener {
    final SmsBackupTask owner;

    SmsBackupCallback(SmsBackupTask owner) {
        this.owner = owner;
    }

    @Override
    public void onRequestDone(BackendRequest pRequest) {
        // A whole-request failure reads no per-entry results, so the failed count equals
        // getRequestCount; for example, a batch of 40 adds 0 done and 40 failed.
        if (pRequest.hasFailed()) {
            BackendErrorInfo error = ((BaseRequest) pRequest).getErrorInfo();
            BackupService.getProgress().addItemName(
                    owner.operation,
                    ErrorMessages.getErrorMessage(owner.listener.getContext(), error, ItemKind.SMS)
            );
            owner.backupNotifier.addProgress(owner.operation, 0, ((BaseRequest) pRequest).getRequestCount());
        } else {
            BaseRequest request = (BaseRequest) pRequest;
            for (int i = 0; i < request.getRequestCount(); i++) {
                ApiRequest apiReq = request.getRequest(i);
                BatchResult result = apiReq.getResult();
                // Result code 151 is handled the same as success.
                if (result.isSuccessful() || result.getCode() == 151) {
                    SmsEntry se = (SmsEntry) apiReq.getItem();
                    SmsDbManager.markUploaded(se);
                    owner.backupNotifier.addProgress(owner.operation, 1, 0);
                } else {
                    Logger.warn("SmsDeleteTask", "Sms delete failed: " + result.getMessage());
                    BackupService.getProgress().addItemName(
                            owner.operation,
                            ErrorMessages.getErrorMessage(owner.listener.getContext(), result.getErrorInfo(), ItemKind.SMS)
                    );
                    SmsEntry se = (SmsEntry) apiReq.getItem();
                    // The entry is marked in SmsDbManager in this branch too, while progress
                    // counts it as failed.
                    SmsDbManager.markUploaded(se);
                    owner.backupNotifier.addProgress(owner.operation, 0, 1);
                }
            }
        }
        // This runs after both branches, so the totals read here already include this batch.
        if (!owner.notifier.finishTask(owner)) {
            int totalCount = owner.backupNotifier.getCount(owner.operation);
            int totalFails = owner.backupNotifier.getFailedCount(owner.operation);
            owner.listener.onQueueFinished(owner, totalCount, totalFails);
        }
    }
}
