/*
 * Shows a progress screen while the cloud configuration downloads, then decides where the user
 * goes next. A download starts only when the current intent carries the start extra. onNewIntent
 * and onResume together let a relaunch trigger a new download. The downloader reports back through
 * onDownloadComplete. On success it stores a found configuration, records the update time and
 * returns to StartupActivity. On a failure it also continues to startup if an update time was ever
 * stored; otherwise it shows a retry/close dialog.
 */
package com.telteno.mobile.sync.cloudconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StartupActivity;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncDialogInterface;
import com.telteno.mobile.sync.util.CloudConfiguration;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.Date;

import org.json.JSONObject;

public class CloudConfigurationDownloadActivity
        extends FragmentActivity
        implements CloudConfigurationListener
{
    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        this.setContentView(R.layout.idpquery);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Without setIntent, getIntent in onResume would keep returning the first intent, and the
        // start extra of a newer intent would never be seen.
        setIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Intent intent = this.getIntent();
        if (intent.hasExtra("com.telteno.sync.extra.cloudconfigurationdownload.start"))
        {
            // The extra is removed before starting so that a later resume, for example after the
            // dialog closes or the app returns from background, does not start a second download.
            intent.removeExtra("com.telteno.sync.extra.cloudconfigurationdownload.start");
            startDownload();
        }
    }

    /**
     * Starts the download with the progress bar shown. The result arrives in
     * onDownloadComplete().
     */
    final void startDownload()
    {
        SyncApplication app = (SyncApplication) SyncApplication.getAppContext();

        // The downloader is not kept in a field; this activity is its listener, so the outcome
        // arrives only through onDownloadComplete.
        new CloudConfigurationDownloader(app.getApiClient(), this).startDownload();

        View progressbar = findViewById(R.id.idpQueryProgressBar);
        progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onDownloadComplete(CloudConfigurationResult result, JSONObject configurationObject)
    {
        Logger.debug("CloudConfigurationDownloadActivity", "Cloud configuration download complete with result: " + result.name());

        // we are interested only in these statuses
        if (result == CloudConfigurationResult.FileFound ||
            result == CloudConfigurationResult.FileNotFound ||
            result == CloudConfigurationResult.FileNotModified)
        {
            // FileNotFound and FileNotModified store nothing and continue with the settings
            // already present; a FileFound with a null object is handled the same way.
            if (result == CloudConfigurationResult.FileFound && configurationObject != null)
            {
                SyncSettings.setCloudConfiguration(configurationObject);
                // The cache is cleared after storing so that later CloudConfiguration reads use
                // the new object rather than values cached from the old one.
                CloudConfiguration.clearCache();

                SyncApplication app = (SyncApplication) getApplication();
                app.sendTrackingEvents();
            }

            // store the update time
            SyncSettings.setCloudConfigUpdateTime(new Date().getTime());
            
            // let's move on
            Intent intent = new Intent(this, StartupActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing StartupActivity in the task is brought
            // forward and the activities above it are cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
        else
        {
            String failureReason = "";
            String failureTitle = "";
            
            // there was an error during the download
            // Set an error message and a dialog into view      
            if (result == CloudConfigurationResult.NoNetworkConnection)
            {
                // Only NoNetworkConnection gets its own message; every other failing result, such
                // as ServiceError or MalformedFile, uses the host-unavailable text with the
                // product name as title.
                failureReason = this.getString(R.string.ERROR_INTERNET_CONNECTION_REQUIRED_IN_FIRST_USE);
                failureTitle = this.getString(R.string.NO_CONNECTION);
            }
            else
            {
                failureReason = this.getString(R.string.HOST_SERVICE_UNAVAILABLE);
                failureTitle = this.getString(R.string.PRODUCT_NAME);
            }

            // we've failed.. If the configuration was never stored, show a dialog, else continue to startup
            if (SyncSettings.getCloudConfigUpdateTime() == -1)
            {
                // hide the progress bar while the dialog is shown
                View progress = findViewById(R.id.idpQueryProgressBar);
                progress.setVisibility(View.INVISIBLE);

                // The current time in milliseconds gives each failure dialog a distinct id.
                final String DIALOG_ID = String.valueOf(System.currentTimeMillis());

                // Retry resets the startup mark and calls startDownload again, which shows the
                // progress bar again; Close finishes this activity.
                SyncDialog.showTwoButtonDialog(CloudConfigurationDownloadActivity.this, DIALOG_ID, failureTitle, failureReason,
                             this.getString(R.string.ACTION_RETRY_TITLE), this.getString(R.string.ACTION_CLOSE_TITLE),
                             new SyncDialogInterface() {
                                @Override
                                public void onDialogPositiveActionSelected()
                                {
                                    // user wants to retry
                                    StartupActivity.resetCloudConfigDownloaded();
                                    startDownload();
                                }

                                @Override
                                public void onDialogNegativeActionSelected()
                                {
                                    // close app: this is the only screen left
                                    finish();
                                }

                             });
                // The startup mark is reset as soon as the dialog is shown, whichever button is
                // chosen later.
                StartupActivity.resetCloudConfigDownloaded();
            }
            else
            {
                // proceed to startup
                if (result == CloudConfigurationResult.MalformedFile)
                {
                    // store the update time
                    SyncSettings.setCloudConfigUpdateTime(new Date().getTime());
                }
                // Reached only when an update time was stored before. Only MalformedFile refreshes
                // that time above; NoNetworkConnection and ServiceError keep the old time and
                // simply continue to startup.
                Intent intent = new Intent(this, StartupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
            }
        }
    }
}
