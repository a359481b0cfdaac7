/*
 * Turns document upload progress into a done/total fraction on the task's tracker, falling back to
 * the provider-reported size when the uploader gives no total; the upload start needs no action.
 */
package com.telteno.mobile.sync.filetransfer;

import com.telteno.mobile.backend.media.TransferController;

final class UploadProgressListener implements TransferController {
    final DocumentUploadTask owner;

    UploadProgressListener(DocumentUploadTask task) {
        owner = task;
    }

    @Override
    public final void onProgress(long done, long total) {
        if (total < 1) {
            total = owner.fileSize;
        }
        float progress = (float) done / total;

        owner.getStatusCallbacks().setCurrentItem(owner.getTransferType(), owner.getName2(), progress);
    }

    @Override
    public final void onUploadStarting() {

    }
}
