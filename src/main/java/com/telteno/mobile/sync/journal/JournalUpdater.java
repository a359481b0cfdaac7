/*
 * Drives journal syncing and keeps at most one download as currentDownload. refresh starts an
 * InitialJournalDownloader until the initial journal is marked done, and a JournalDownloader
 * afterwards. The downloaders report back through the listener methods. These turn each outcome
 * into a JSON progress object with a completion code saved via SyncSettings, count consecutive
 * failures, and clear currentDownload on every finish, failure or interruption. A refresh while a
 * download runs sets pending flags on the sync manager and runs itself again 5000 ms later, until
 * the slot is free.
 */
package com.telteno.mobile.sync.journal;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Responsible for updating journal.
 */
public final class JournalUpdater implements JournalDownloadListener
{
    /**
     * Created with the updater, so it posts to the Looper of the constructing thread. It only
     * carries delayed JournalUpdateRunnable refreshes.
     */
    private final Handler handler = new Handler();
    private final FsioSessionWrapper backendClient;
    private final SQLiteDatabase database;

    /**
     * Raised by onDownloadFailed and onDownloadInterrupted. Zeroed by onDownloadFinished, by
     * progress with at least one download, and by resetFailureCount.
     */
    private int failureCount;
    /**
     * Non-null while a download runs; refresh starts a new download only when this is null.
     */
    private JournalFetcher currentDownload;
    private String         progressText = "";

    public JournalUpdater(FsioSessionWrapper client, SQLiteDatabase database)
    {
        Assert.assertNotNull(client);
        this.backendClient = client;
        this.database = database;
    }

    public final void refresh()
    {
        Logger.trace("JournalUpdater");
        if (currentDownload == null)
        {
            // InitialJournalWriteCallback sets this flag once the whole initial range has been
            // written.
            if (!SyncSettings.isInitialJournalDone())
            {
                Logger.debug("JournalUpdater", "update: start initial journal download");
                currentDownload = new InitialJournalDownloader(this, backendClient, database);
            }
            else
            {
                Logger.debug("JournalUpdater", "update: start journal download");
                currentDownload = new JournalDownloader(this, backendClient, database);
            }
            currentDownload.start();
        }
        else
        {
            // a download is already running: set a pending update and try again later
            if (!SyncApplication.getSyncManager().isJournalUpdateOngoing())
            {
                // Reached when the sync manager reports no journal update ongoing, so only a
                // general pending update is set. The else branch also sets a pending journal
                // update.
                Logger.debug("JournalUpdater", "Metadata update already ongoing. Set pending update.");
                SyncApplication.getSyncManager().setPendingUpdate();
            }
            else
            {
                Logger.debug("JournalUpdater", "Journal update ongoing. Set pending update.");
                SyncApplication.getSyncManager().setPendingJournalUpdate();
                SyncApplication.getSyncManager().setPendingUpdate();
            }
            // Replaces any earlier retry so only one is pending. After 5000 ms refresh runs again
            // and repeats this if the download is still running.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new JournalUpdateRunnable(this), 5000);
        }
    }

    public final void cancel()
    {
        Logger.debug("JournalUpdater", "cancel");
        if (currentDownload != null)
        {
            // The downloader cancels its request, and its write callbacks stop notifying this
            // listener. clearDownload(true) then also drops any delayed refresh.
            currentDownload.cancel();
        }
        clearDownload(true);
    }

    /**
     * Drops the running download, the pending retry and the failure count, so the next refresh
     * starts afresh.
     */
    public final void reset()
    {
        Logger.debug("JournalUpdater", "reset");
        cancel();
        resetFailureCount();
    }

    /**
     * Reloads the whole cache: the local cache is emptied and the journal is fetched again from
     * its start.
     */
    public final void reload()
    {
        Logger.debug("JournalUpdater", "reload");
        // reset runs first so that refresh below finds no current download and starts a new one
        // instead of scheduling a retry.
        reset();
        ((SyncApplication) SyncApplication.getAppContext()).resetLocalCache();
        refresh();
    }

    //
    // Download listener callback methods.
    //
    @Override
    public final void onDownloadFinished(long startRevision, long newRevision)
    {
        Logger.debug("JournalUpdater", "journalDownloadFinished: original revision: " + startRevision
                                   + " new revision: " + newRevision);
        failureCount = 0;

        try
        {
            JSONObject progressJson = new JSONObject();
            // start revision -1 marks the end of the initial journal download
            if (startRevision < newRevision)
            {
                // Examples: (-1, 1200) from the initial download saves code 8, (1000, 1050) saves
                // code 1, and (1000, 1000) saves code 2.
                if (startRevision == -1)
                {
                    progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 8);
                }
                else
                {
                    progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 1);
                }
                SyncSettings.setJournalProgress(progressJson);
                clearDownload(false);
            }
            else
            {
                progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 2);
                SyncSettings.setJournalProgress(progressJson);
                clearDownload(false);
            }
        }
        catch (JSONException error)
        {
            Logger.debug("JournalUpdater", "Download finish notif failed: " + error.getMessage());
        }
    }

    @Override
    public final void onDownloadFailed(int httpCode, int fsioCode)
    {
        Logger.debug("JournalUpdater", "journalDownloadingFailed: http error " + httpCode + ", fsio: " + fsioCode);
        
        failureCount++;
        try
        {
            JSONObject progressJson = new JSONObject();
            
            // Checks run in order. A 400 carrying fsio code 144 gets code 9 before the general 400
            // case can give 6. 401 gives 3, and anything else gives 4. The HTTP code is stored
            // alongside the completion code in every case.
            if( httpCode == HttpURLConnection.HTTP_UNAUTHORIZED )
            {
                progressJson.put( "com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 3 );
            }
            else if( httpCode == HttpURLConnection.HTTP_BAD_REQUEST 
                     && fsioCode == 144 )
            {
                progressJson.put( "com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 9 );
            }
            else if( httpCode == HttpURLConnection.HTTP_BAD_REQUEST )
            {
                progressJson.put( "com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 6 );
            }
            else
            {
                progressJson.put( "com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 4 );
            }
            progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_HTTP_ERROR", httpCode);
            SyncSettings.setJournalProgress(progressJson);
            clearDownload(false);
        }
        catch (JSONException error)
        {
            Logger.debug("JournalUpdater", "Download notif failed: " + error.getMessage());
        }
    }

    @Override
    public final void onDownloadInterrupted(Exception error)
    {
        Logger.debug("JournalUpdater", "journalDownloadingInterrupted: " + error.getLocalizedMessage());
        failureCount++;
        try
        {
            JSONObject progressJson = new JSONObject();
            // Errors reach here from JournalCacheWriter through the write callbacks. An
            // SQLException gives code 10, the IllegalStateException thrown when this device is
            // deleted gives 11, and any other exception gives 4.
            if (error instanceof SQLException)
            {
                progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 10);
            }
            else if (error instanceof IllegalStateException)
            {
                progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 11);
            }
            else
            {
                progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 4);
            }
            SyncSettings.setJournalProgress(progressJson);
            clearDownload(false);
        }
        catch (JSONException progressError)
        {
            Logger.debug("JournalUpdater", "Download interrupted notif failed: " + progressError.getMessage());
        }
    }

    @Override
    public final void onDownloadProgress(int downloads, int requests)
    {
        Logger.debug("JournalUpdater", "journalDownloadingProgressing: " + downloads + " / " + requests);
        // A new initial downloader first reports 0 downloads from start, which leaves the failure
        // count unchanged; any progress report with entries clears it.
        if (downloads > 0)
        {
            failureCount = 0;
        }

        try
        {
            JSONObject progressJson = new JSONObject();
            progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 7);
            progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_COMPLETION_CODE", 7);
            // The listener's two arguments are stored as downloaded and total. For example, 300 of
            // 1200 is stored as 300 and 1200 and kept as the text 300/1200.
            progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_DOWNLOADED", downloads);
            progressJson.put("com.telteno.mobile.sync.journalupdater.FILELIST_ACTION_TOTAL", requests);
            progressText = "" + downloads + "/" + requests;
            SyncSettings.setJournalProgress(progressJson);
        }
        catch (JSONException error)
        {
            Logger.debug("JournalUpdater", "Progress update notif failed: " + error.getMessage());
        }
    }

    private void clearDownload(boolean reset)
    {
        currentDownload = null;
        // Only cancel passes true. The finish, failure and interruption callbacks keep any
        // scheduled refresh, which then finds the slot free and starts a new download.
        if (reset)
        {
            // also remove pending update requests
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Consecutive failures since the last success, the last progress report with downloads, or the
     * last reset.
     */
    public final int getFailureCount()
    {
        return failureCount;
    }

    public final void resetFailureCount()
    {
        failureCount = 0;
    }
}
