/*
 * Runs when an upload shows no progress within the timeout. It cancels the stalled request, marks
 * it as a network failure and hands it to retryUpload with an offset query and a delay.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.sync.util.Logger;

final class UploadTimeoutTask implements Runnable {
    final FileUploader uploader;

    UploadTimeoutTask(FileUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        // Cleared first because this timer has already fired.
        uploader.timeoutTimer = null;

        if (this.uploader.activeRequest != null) {
            Logger.error("FsioUploader", "Request id:" + uploader.activeRequest.requestId
                + " stalled, cancel and retry");
            this.uploader.backend.cancelRequest(this.uploader.activeRequest);
            this.uploader.checkUploadStatus = true;
            this.uploader.activeRequest.failDueToNetwork();
            this.uploader.retryDelayed = true;
            this.uploader.retryUpload(this.uploader.activeRequest);
        } else {
            Logger.warn("FsioUploader", "request already removed, quit trying");
        }
    }
}
