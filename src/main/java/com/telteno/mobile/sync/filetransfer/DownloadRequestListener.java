/*
 * Receives the result of a download-URL lookup for one media entry and starts a FileDownloadTask
 * for it on the FileTransferService. Both callbacks build and start the task the same way, from
 * the stored uri, name and overwrite values.
 */
package com.telteno.mobile.sync.filetransfer;

import android.net.Uri;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.metadata.DownloadUrlListener;

final class DownloadRequestListener implements DownloadUrlListener {
    final FileTransferService service;
    final Uri uri;
    final String name;
    final boolean overwrite;

    DownloadRequestListener(FileTransferService service, Uri uri, String name, boolean overwrite) {
        this.service = service;
        this.uri = uri;
        this.name = name;
        this.overwrite = overwrite;
    }

    @Override
    public final void onUrlReady(ContentMedia entry) {
        FileDownloadTask task = new FileDownloadTask(entry, uri, name, false, overwrite);
        service.startDownload(task);
    }

    @Override
    public final void onUrlFailed(ContentMedia entry) {
        FileDownloadTask task = new FileDownloadTask(entry, uri, name, false, overwrite);
        service.startDownload(task);
    }
}
