/*
 * Schedules a delayed refresh of the content store after a failed journal update, or shows a
 * network error on the stored activity once the failure count reaches five. Each call to
 * startRetry replaces any retry pending on the shared handler, and run does not reschedule itself.
 */
package com.telteno.mobile.sync.journal;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Retries the journal update after 5 seconds until max fails reached.
 */
public final class JournalRetryRunnable implements Runnable
{
    /**
     * Shared by all instances so that a new retry replaces a pending one.
     */
    private static Handler handler;

    /**
     * Kept from the last startRetry call. When it is null, run does nothing beyond the offline
     * check.
     */
    private FragmentActivity activity;

    /**
     * Schedule a journal update retry in 5 seconds.
     *
     * @param activity
     */
    public final void startRetry(FragmentActivity activity)
    {
        Logger.debug("JournalRetryRunnable", "startJournalRetry");
        this.activity = activity;

        if (handler == null)
        {
            // The no-argument Handler binds to the Looper of the thread that first calls
            // startRetry.
            handler = new Handler();
        }

        // drop any previously scheduled retry
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(this, 5000);
    }

    @Override
    public final void run()
    {
        Assert.assertNotNull(handler);

        SyncApplication app = (SyncApplication) SyncApplication.getAppContext();
        // Offline mode ends retrying and clears the failure count, so later attempts count from
        // zero.
        if (OfflineState.isOffline())
        {
            Logger.debug("JournalRetryRunnable", "Client is in offline mode. Stop retrying journal update.");
            app.getContentStore().resetFailureCount();
        }
        else if (activity != null)
        {
            int failCount = app.getContentStore().getFailureCount();
            // Example: a count of 4 triggers another refresh, while a count of 5 or more shows the
            // error.
            if (failCount >= 5)
            {
                Logger.debug("JournalRetryRunnable", "Max journal retries done. Show error");
            	MainActivity.showJournalNetworkError(activity, activity.getString(R.string.ERROR_BAD_SERVER_RESPONSE));
            }
            else
            {
                Logger.debug("JournalRetryRunnable", "Retrying journal update. Count: " + failCount);
                app.getContentStore().refresh();
            }
        }
    }
}
