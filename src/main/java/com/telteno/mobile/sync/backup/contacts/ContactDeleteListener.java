/*
 * Handles the backend answer to a ContactDeleteTask's batch request, updating backup progress and
 * the local contact database item by item. If the whole request fails, every item in it counts as
 * failed. Otherwise each sub-request's own result decides success or failure. Afterwards the task
 * is handed to the shared notifier, and the listener receives the state's total and failed counts
 * once finishTask returns false.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.util.Logger;

final class ContactDeleteListener
    implements RequestListener
{
    final ContactDeleteTask task;

    ContactDeleteListener(ContactDeleteTask contactdeletetask)
    {
        task = contactdeletetask;
    }

    @Override
    public final void onRequestDone(BackendRequest backendrequest)
    {
        // A failure of the whole request adds one error message and counts all getRequestCount()
        // items as failed. No record is marked synced in this case.
        if(backendrequest.hasFailed())
        {
            BackendErrorInfo backenderrorinfo = ((BaseRequest)backendrequest).getErrorInfo();
            BackupService.getProgress().addItemName(task.syncState, ErrorMessages.getErrorMessage(task.listener.getContext(), backenderrorinfo, ItemKind.CONTACT));
            task.progressTracker.addProgress(task.syncState, 0, ((BaseRequest)backendrequest).getRequestCount());
        } else
        {
            BaseRequest batchrequest = (BaseRequest)backendrequest;
            for(int i = 0; i < batchrequest.getRequestCount(); i++)
            {
                ApiRequest apirequest = batchrequest.getRequest(i);
                BatchResult batchresult = apirequest.getResult();
                // Result code 151 is handled exactly like a success.
                if(batchresult.isSuccessful() || batchresult.getCode() == 151)
                {
                    ContactBackupDBManager.markSynced((ContactRecord)apirequest.getItem());
                    task.progressTracker.addProgress(task.syncState, 1, 0);
                } else
                {
                    Logger.info("ContactDeleteTask", (new StringBuilder("Contact delete failed: ")).append(batchresult.getMessage()).toString());
                    BackupService.getProgress().addItemName(task.syncState, ErrorMessages.getErrorMessage(task.listener.getContext(), batchresult.getErrorInfo(), ItemKind.CONTACT));
                    // A failed item is still marked synced. It differs from a successful one only
                    // in the error message and in which progress count it adds to.
                    ContactBackupDBManager.markSynced((ContactRecord)apirequest.getItem());
                    task.progressTracker.addProgress(task.syncState, 0, 1);
                }
            }

        }
        // Progress is passed to the listener only when the notifier has no task left.
        if(!task.notifier.finishTask(task))
        {
            // These totals are read from the shared tracker for the contacts backup state, so they
            // cover everything recorded for that state, not just this batch.
            int j = task.progressTracker.getCount(task.syncState);
            int k = task.progressTracker.getFailedCount(task.syncState);
            task.listener.onQueueFinished(task, j, k);
        }
    }
}
