/*
 * Handles each reply to a request sent by InitialJournalDownloader. On success it folds the batch
 * into the downloader's shared counters and hands the batch to writeBatch, whose write callback
 * then decides whether to request the next range. On failure it reports the HTTP and fsio codes to
 * the downloader's listener. The handler writes the downloader's package-private fields directly,
 * so they are updated before the cache write for this batch starts.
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

final class InitialJournalResponseHandler implements RequestListener
{
    final InitialJournalDownloader downloader;
    /**
     * Upper bound of the requested range. It is null when the download starts without a stored
     * range, and every follow-up request carries the bound chosen from the first reply.
     */
    final Long                     targetRevision;

    InitialJournalResponseHandler(InitialJournalDownloader downloader, Long maxRevision)
    {
        this.downloader = downloader;
        this.targetRevision = maxRevision;
    }

    @Override
    public final void onRequestDone(BackendRequest request)
    {
        if (request.isSuccessful())
        {
            final JournalResponse response = ((JournalCommand) request).getResult();

            List journalEntryBatch = response.getItems();

            downloader.processedCount += journalEntryBatch.size(); // for progress

            long receivedJournalId = response.getMaxJournalId().longValue();
            Logger.debug(InitialJournalDownloader.TAG, "response last received journal ID: "
                                                   + receivedJournalId);
            // maxReceivedRevision only grows, because a reply reporting a lower journal ID cannot
            // move it back. It is the revision the cache writer stores and the start of the next
            // requested range.
            downloader.maxReceivedRevision = Math.max(downloader.maxReceivedRevision,
                receivedJournalId);
            downloader.cursor = ((JournalCommand) request).getServerDate();
            // store the total only once
            if (downloader.startRevision == 0)
            {
                // The reported total is kept in startRevision, and InitialJournalWriteCallback
                // passes it as the progress total.
                downloader.startRevision = response.getTotal();
            }
            Long maxRevision = this.targetRevision;
            // Without a bound, the server's journal max becomes the target and is persisted, so a
            // restarted download reads it back in start() as the lt revision and keeps the same
            // end. For example, a first reply with journal max 1000 makes 1000 the target for
            // every following request.
            if (maxRevision == null)
            {
                maxRevision = response.getJournalMax();
                Logger.debug(InitialJournalDownloader.TAG, "initial journal max: "
                                                       + maxRevision);
                SyncSettings.setInitialJournalMax(maxRevision.longValue());
            }
            // write the batch; the write callback requests more items if needed
            downloader.writeBatch(journalEntryBatch, maxRevision);
        }
        else
        {
            Logger.debug(InitialJournalDownloader.TAG, "Failure: "
                                                   + request.getFailure());

            // Requests handled here are cast to BaseRequest. The fsio code stays 0 when the
            // response carries no fsio error.
            BaseRequest fr = (BaseRequest)request;
            int codeFsio = 0;
            if( fr.getErrorInfo() != null )
            {
                codeFsio = fr.getErrorInfo().getCode();
            }
            
            // JournalUpdater maps these two codes to a completion code and clears its running
            // download.
            downloader.listener.onDownloadFailed(fr.getResponseCode(), 
                                                 codeFsio);
        }
    }
}
