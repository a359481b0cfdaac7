/*
 * Runnable that FileUploader posts with a delay to resume an upload through proceedUpload.
 */
package com.telteno.mobile.backend.media;

final class ProceedUploadTask implements Runnable {
    final FileUploader uploader;

    ProceedUploadTask(FileUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        uploader.proceedUpload();
    }
}
