/*
 * Handles each page reply for JournalDownloader. A non-empty page is written through a filtered
 * JournalCacheWriter, whose callback requests the next page. An empty page ends the loop by
 * storing the revision and reporting completion. Failures pass the HTTP and fsio codes to the
 * listener.
 */
package com.telteno.mobile.sync.journal;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.JournalCommand;
import com.telteno.mobile.backend.media.JournalResponse;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

final class JournalDownloadResponseHandler implements RequestListener {
    final JournalDownloader downloader;

    JournalDownloadResponseHandler(JournalDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void onRequestDone(BackendRequest request) {
        if (request.isSuccessful()) {
            JournalResponse response = ((JournalCommand) request).getResult();
            List journalEntryBatch = response.getItems();

            this.downloader.processedCount += journalEntryBatch.size();

            // lastRevision only grows. It is both the revision saved with this page and the start
            // of the next request.
            this.downloader.lastRevision = Math.max(this.downloader.lastRevision, response.getMaxJournalId()
                    .longValue());

            if (journalEntryBatch.isEmpty()) {
                // The larger of the starting and last revision is saved, so the stored revision
                // never drops below where this download began. If lastRevision is not above
                // startRevision, JournalUpdater reports code 2.
                SyncSettings.setJournalRevision(Long.valueOf(Math.max(this.downloader.startRevision, this.downloader.lastRevision)));
                this.downloader.listener.onDownloadFinished(this.downloader.startRevision, this.downloader.lastRevision);
                return;
            }
            new JournalCacheWriter(new JournalPageWriteCallback(this, response), this.downloader.database).writeBatch(
                    journalEntryBatch, this.downloader.lastRevision);
            return;
        }
        Logger.debug("JournalDownloader", "Failure: " + request.getFailure());
        BaseRequest fr = (BaseRequest) request;
        int codeFsio = 0;
        if (fr.getErrorInfo() != null) {
            codeFsio = fr.getErrorInfo().getCode();
        }
        this.downloader.listener.onDownloadFailed(fr.getResponseCode(), codeFsio);
    }
}
