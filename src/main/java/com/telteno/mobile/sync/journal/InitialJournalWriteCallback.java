/*
 * Runs after each initial-journal batch is written and either requests the next revision range or
 * marks the initial download done. Once the downloader is cancelled, neither this nor the error
 * path tells the listener anything.
 */
package com.telteno.mobile.sync.journal;

import com.telteno.mobile.backend.media.DateParser;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

final class InitialJournalWriteCallback implements JournalWriteCallback
{
    final InitialJournalDownloader downloader;
    final Long             targetRevision;
    final List             journalEntries;

    InitialJournalWriteCallback(InitialJournalDownloader downloader,
                                    Long targetRevision,
                                    List journalEntries)
    {
        this.downloader = downloader;
        this.targetRevision = targetRevision;
        this.journalEntries = journalEntries;
    }

    @Override
    public final void onError(Exception error)
    {
        if (!downloader.cancelled)
        {
            error.printStackTrace();
            downloader.listener.onDownloadInterrupted(error);
        }
    }

    @Override
    public final void onComplete()
    {
        if (!downloader.cancelled)
        {
            // Example: with target 1000 and max received 500, the test is 501 < 1000, so the range
            // from 500 to 1000 is requested next. At 999 the test is 1000 < 1000, which fails, and
            // the download ends. An empty batch also ends it, even below the target.
            if (downloader.maxReceivedRevision + 1 < targetRevision 
                && !journalEntries.isEmpty())
            {
                // continue pulling from the max received revision
                downloader.listener.onDownloadProgress(downloader.processedCount, downloader.startRevision);
                downloader.startRequest(downloader.maxReceivedRevision, targetRevision);
            }
            else
            {
                // everything downloaded.
                if (downloader.cursor == null)
                {
                	// The server date of the last request is stored as the done marker; when no
                	// server date was returned, the current date is used instead.
                	SyncSettings.setInitialJournalDone(true, DateParser.currentDate());
                }
                else
                {
                	SyncSettings.setInitialJournalDone(true, downloader.cursor);
                }
                // Start revision -1 tells JournalUpdater that this was the initial download.
                downloader.listener.onDownloadFinished(-1, downloader.maxReceivedRevision);
            }

        }
    }
}
