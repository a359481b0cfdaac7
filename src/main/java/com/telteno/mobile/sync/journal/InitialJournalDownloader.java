package com.telteno.mobile.sync.journal;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.JournalCommand;
import com.telteno.mobile.backend.media.ObjectType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads all journal content from the beginning of the remote history.
 * The downloader will perform as many requests as necessary to get all the
 * data.
 */
public final class InitialJournalDownloader implements JournalFetcher
{
    static final String TAG = "InitialJournalDownloader";
    
    /**
     * The same list is passed as both type arguments of every journal command.
     */
    private static final List ITEM_TYPES = new ArrayList();
    static
    {
        ITEM_TYPES.add(ObjectType.FILE);
        ITEM_TYPES.add(ObjectType.FOLDER);
        ITEM_TYPES.add(ObjectType.DEVICE);
        ITEM_TYPES.add(ObjectType.LIST);
    }

    protected final JournalDownloadListener listener;
    protected final FsioSessionWrapper      backendClient;
    protected final SQLiteDatabase          database;

    /**
     * Highest journal ID seen so far. It only grows, and each next request and each stored
     * revision starts from it.
     */
    long maxReceivedRevision;
    String cursor;
    int processedCount = 0; // for progress calculation
    /**
     * Holds the server total from the first response that reports a nonzero one. It is sent as the
     * found count in progress.
     */
    int startRevision = 0;
    boolean cancelled;
    
    private JournalCacheWriter cacheWriter;
    private JournalCommand request;

    public InitialJournalDownloader(JournalDownloadListener listener, FsioSessionWrapper backendClient,
                                    SQLiteDatabase database)
    {
        Logger.debug(TAG, "construct");
        this.listener = listener;
        this.backendClient = backendClient;
        this.database = database;
    }

    /**
     * Start downloading the initial journal, continuing from the stored
     * revision counters if a previous download was interrupted.
     */
    @Override
    public final void start()
    {
        // Reports zero progress before the first request goes out.
        listener.onDownloadProgress(processedCount, 0);
        Long gtRevision = SyncSettings.getJournalRevision();
        Long ltRevision = SyncSettings.getInitialJournalMax();
        Logger.debug(TAG, "start, gt: " + gtRevision + ", lt: " + ltRevision);

        // no gt means this is the first revision fetch
        if (gtRevision.longValue() == -1
            || gtRevision.longValue() == 0)
        {
            Logger.debug(TAG, "cleared lt and gt counters.");
            // Both -1 and 0 mean nothing is stored yet. The first request then has no bounds, and
            // the upper bound comes from its response.
            gtRevision = null;
            ltRevision = null;
        }

        // start downloading journal items
        startRequest(gtRevision, ltRevision);
    }

    /**
     * @param revisionEq start revision of the request (optional)
     * @param revisionEqLt end revision of the request (optional)
     */
    void startRequest(Long revisionEq, Long revisionEqLt)
    {
        SyncApplication.refreshConfig();

        request =
            new JournalCommand(revisionEq, revisionEqLt, true, ITEM_TYPES, ITEM_TYPES);
        backendClient.sendRequest(request, new InitialJournalResponseHandler(
            this, revisionEqLt));
    }

    public final void writeBatch(List journalBatch, final Long maxRevision)
    {
        // An AsyncTask runs only once per instance, so every batch needs a new writer.
        cacheWriter = new JournalCacheWriter(new InitialJournalWriteCallback(this, maxRevision, journalBatch),
            database);
        // Once this batch commits, the stored journal revision becomes maxReceivedRevision, so
        // start() after a restart resumes from the last written batch.
        cacheWriter.writeUnfiltered(journalBatch, maxReceivedRevision);
    }

    @Override
    public final void cancel()
    {
        // Set before the request is cancelled. Write callbacks check it, so a write that finishes
        // afterwards neither reports nor requests more.
        cancelled = true;
        if (request != null)
        {
            backendClient.cancelRequest(request);
        }
    }
}
