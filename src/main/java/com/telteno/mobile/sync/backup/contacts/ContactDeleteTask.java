/*
 * Represents one contacts backup step that deletes a list of contacts on the backend as a single
 * batch request. The ContactDeleteListener it registers handles the answer, reading this task's
 * progress tracker and sync state through their package-visible fields.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.content.Context;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.request.BaseRequest;
import com.telteno.mobile.backend.media.batch.ContactDeleteBatch;
import com.telteno.mobile.sync.backup.BackupService;
import com.telteno.mobile.sync.backup.cache.BackupItem;
import com.telteno.mobile.sync.filetransfer.FileTransferTask;
import com.telteno.mobile.sync.notification.ProgressTracker;
import com.telteno.mobile.sync.notification.SyncState;

import java.util.List;

public final class ContactDeleteTask extends FileTransferTask implements BackupItem
{
    private final List contacts;
    /**
     * The same tracker that getStatusCallbacks returns; the listener reports per-item results into
     * it.
     */
    final ProgressTracker progressTracker = BackupService.getProgress();
    final SyncState syncState;

    public ContactDeleteTask(List list)
    {
        super(null, null);
        syncState = SyncState.BACKING_UP_CONTACTS;
        contacts = list;
    }

    @Override
    public final void startTransfer(FsioSessionWrapper mfsioapi, Context context)
    {
        // A task cancelled before its turn sends no request, so no ContactDeleteListener ever runs
        // for it.
        if(!cancelled)
        {
            // All contacts in the list go into one batch, and the listener reads the per-contact
            // results back by index.
            ContactDeleteBatch contactdeletebatch = new ContactDeleteBatch(contacts);
            BaseRequest batchrequest = new BaseRequest(contactdeletebatch);
            mfsioapi.sendRequest(batchrequest, new ContactDeleteListener(this));
        }
    }

    @Override
    public final FileTransferTask getTransferTask()
    {
        return this;
    }

    @Override
    protected final ProgressTracker getStatusCallbacks()
    {
        return BackupService.getProgress();
    }

    @Override
    protected final SyncState getTransferType()
    {
        return SyncState.BACKING_UP_CONTACTS;
    }
}
