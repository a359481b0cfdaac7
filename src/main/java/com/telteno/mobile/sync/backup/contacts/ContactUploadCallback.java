/*
 * Handles the backend reply for one ContactBackupTask. A failed request is passed to the task's
 * listener as a failed transfer. Otherwise each sub-request is checked: a success marks its
 * contact synced and adds progress, and a failure records an error message and calls
 * reportFailure. After the loop, when the inherited notifier's finishTask returns false, the
 * listener receives onQueueFinished with the tracker's totals.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.request.ApiRequest;
import com.telteno.mobile.backend.media.request.BatchResult;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.util.Logger;

final class ContactUploadCallback implements RequestListener
{
  final ContactBackupTask task;
  
  ContactUploadCallback(ContactBackupTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void onRequestDone(BackendRequest response)
  {
    // A whole-request failure skips all per-contact handling, so every contact in the batch stays
    // in state 2 and the next loadPendingUploads loads it again.
    if(response.hasFailed())
    {
      task.listener.onTransferFailed(task);
    }
    else
    {
      // A successful response is the BaseRequest sent in startTransfer.
      BaseRequest batch = (BaseRequest)response;
      
      int i = 0;
      for(; i < batch.getRequestCount(); i++)
      {
        ApiRequest apiRequ = batch.getRequest(i);
        BatchResult result = apiRequ.getResult();
        if(result.isSuccessful())
        {
          // Each success is counted in analytics, set to state 3 by markSynced so it is not loaded
          // for upload again, and adds 1 to the progress count.
          AnalyticsWrapper.queueUpload(ContentType.CONTACTS, true, true);
          // Mark as synced in DB
          ContactBackupDBManager.markSynced((ContactRecord)apiRequ.getItem());
          // Update progress
          task.notifier2.addProgress(task.syncType, 1, 0);
        }
        else
        {
          Logger.error("ContactAutoUploadTask", "Contact upload failed: " + result.getMessage());
          // The error text is built by ErrorMessages from the result code in the listener's
          // context, and is added to the tracker as an item name.
          task.getStatusCallbacks().addItemName(task.syncType, ErrorMessages.getErrorMessageForCode(this.task.listener.getContext(), result.getCode(), ItemKind.CONTACT));
          
          this.task.reportFailure();
        }
      }
      
      // The totals are read after this batch's additions, so they include its successes and
      // failures.
      if(!task.notifier.finishTask(task))
      {
        final int count = task.notifier2.getCount(task.syncType);
        final int failedCount = task.notifier2.getFailedCount(task.syncType);
        this.task.listener.onQueueFinished(task, count, failedCount);
      }
    }
  }
}
