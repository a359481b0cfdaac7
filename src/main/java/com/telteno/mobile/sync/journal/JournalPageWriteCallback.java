/*
 * Continues the incremental download after a page has been written: it reports progress and
 * requests the page after lastRevision, or it reports the write error. After cancel, neither
 * happens.
 */
package com.telteno.mobile.sync.journal;

import com.telteno.mobile.backend.media.JournalResponse;

final class JournalPageWriteCallback implements JournalWriteCallback {
    final JournalDownloadResponseHandler handler;
    final JournalResponse journalPage;

    JournalPageWriteCallback(JournalDownloadResponseHandler handler, JournalResponse journalPage) {
        this.handler = handler;
        this.journalPage = journalPage;
    }

    @Override
    public final void onComplete() {
        if (!this.handler.downloader.cancelled) {
            // Progress counts the entries processed so far against the total reported in this
            // page's response.
            this.handler.downloader.listener.onDownloadProgress(this.handler.downloader.processedCount, this.journalPage
                    .getTotal());

            this.handler.downloader.requestJournal(Long.valueOf(this.handler.downloader.lastRevision));
        }
    }

    @Override
    public final void onError(Exception error) {
        if (!this.handler.downloader.cancelled) {
            error.printStackTrace();
            this.handler.downloader.listener.onDownloadInterrupted(error);
        }
    }
}
