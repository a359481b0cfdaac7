package com.telteno.mobile.sync.journal;

import android.database.sqlite.SQLiteDatabase;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.JournalCommand;
import com.telteno.mobile.backend.media.ObjectType;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Client for downloading the journal data starting from the client's sync revision.
 */
public final class JournalDownloader implements JournalFetcher
{
    private static final String TAG = "JournalDownloader";
    
    /**
     * Same item types as the initial download.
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
    protected final FsioSessionWrapper backendClient;
    final SQLiteDatabase     database;

    long     startRevision;  // revision that was stored in settings before the download was triggered
    long     lastRevision;   // revision of the latest downloaded journal (max revision)
    /**
     * Entries received over all pages, used for progress.
     */
    int      processedCount = 0;
    boolean  cancelled;

    private JournalCommand request;

    public JournalDownloader(JournalDownloadListener listener, FsioSessionWrapper backendClient,
                                SQLiteDatabase database)
    {
        Logger.debug(TAG, "construct");
        this.listener = listener;
        this.backendClient = backendClient;
        this.database = database;
    }

    @Override
    public final void start()
    {
        // Resumes from the revision stored by the last committed batch.
        startRevision = SyncSettings.getJournalRevision();
        requestJournal(Long.valueOf(startRevision));
    }

    /*
     * Request journal entries from the remote server starting from the given revision.
     */
    final void requestJournal(Long cursor)
    {
        // Open-ended request with no upper bound. Later pages pass lastRevision as the start.
        request = new JournalCommand(cursor, null, false, ITEM_TYPES, ITEM_TYPES);
        backendClient.sendRequest(request, new JournalDownloadResponseHandler(this));
    }

    @Override
    public final void cancel()
    {
        // Set before cancelling so a write that completes afterwards does not request the next
        // page.
        cancelled = true;
        if (request != null)
        {
            backendClient.cancelRequest(request);
        }
    }
}
