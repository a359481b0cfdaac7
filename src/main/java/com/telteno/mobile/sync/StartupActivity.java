package com.telteno.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.error.ApplicationSyncError;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.sync.cloudconfiguration.CloudConfigurationDownloadActivity;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.versioncheck.VersionCheckActivity;

import java.util.UUID;

/**
 * Routing screen that decides which activity comes next; every path through proceedStartup ends by
 * finishing this activity without animation.
 */
public class StartupActivity extends FragmentActivity
{

    /** Whether user session has been started or not. */
    private static boolean sessionStarted = false;

    /**
     * Whether the cloud configuration download has already been started.
     * Used to avoid requesting the configuration every time the
     * StartupActivity is launched.
     */
    private static boolean cloudConfigDownloaded = false;

    /**
     * Whether the first-use event still has to be tracked. Set when a new
     * installation id is generated.
     */
    private static boolean firstUseRecorded = false;

    /**
     * Set to this activity in onCreate and used to initialize analytics.
     */
    Context appContext = null;

    /** Posted with a delay when the version check reported a pending upgrade. */
    private final Runnable delayedVersionCheck = new StartVersionCheckRunnable(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.debug("StartupActivity", "onCreate");

        appContext = this;
        proceedStartup();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        Logger.debug("StartupActivity", "onNewIntent");
        // Replaces the stored intent so proceedStartup reads the extras of the new launch, such as
        // the version check result.
        setIntent(intent);

        proceedStartup();
    }

    /**
     * Continues startup process.
     */
    private void proceedStartup()
    {
        Logger.debug("StartupActivity", "proceedStartup");

        // A new installation id is generated only when none is stored, which also marks the
        // first-use event as still to be tracked.
        if (null == SyncSettings.getInstallationId())
        {
            final UUID uuid = UUID.randomUUID();
            SyncSettings.setInstallationId(uuid.toString());
            firstUseRecorded = true;
        }

        /*
         * Initialize the analytics library.
         */
        Logger.debug("StartupActivity", "wrapper init");
        // An analytics failure is only logged; startup continues without it.
        try
        {
            AnalyticsWrapper.initialize(appContext);

            /*
             * Set username and start Omniture.
             */
            AnalyticsWrapper.setCredentials(SyncSettings.getAccountEmail());
            AnalyticsWrapper.startOmniture(getApplicationContext());
            Logger.debug("StartupActivity", "Analytics initialized successfully.");
        }
        catch (Exception e)
        {
            Logger.debug("StartupActivity", "Analytics initialization failed: " + e.getLocalizedMessage());
        }

        /*
         * Download the cloud configuration if it has not been
         * downloaded yet in this process or no configuration is stored.
         */
        final boolean isCloudConfigurationEnabled = getResources().getBoolean(R.bool.BOOL_CLOUD_CONFIGURATION_ENABLED);
        if (isCloudConfigurationEnabled)
        {
            // The download starts once per process, or again whenever no configuration timestamp
            // is stored (-1); the flag is set and startup stops here.
            if (cloudConfigDownloaded == false || SyncSettings.getCloudConfigUpdateTime() == -1)
            {
                final Intent cloudDownloadIntent = new Intent(this, CloudConfigurationDownloadActivity.class);
                cloudDownloadIntent.putExtra("com.telteno.sync.extra.cloudconfigurationdownload.start", true);
                cloudDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(cloudDownloadIntent);
                finishWithoutAnimation();

                cloudConfigDownloaded = true;

                return;
            }
            else
            {
                /*
                 * Try sending tracking events to remote server, in case the tracking events were started
                 * while network was not available.
                 */
                ((SyncApplication) getApplication()).sendTrackingEvents();
            }

        }
        else
        {
            /*
             * Try sending tracking events to remote server, in case the tracking events were started
             * while network was not available.
             */
            ((SyncApplication) getApplication()).sendTrackingEvents();
        }

        // Outside BT mode first use is tracked right away; in BT mode it waits until the EULA
        // step.
        if (!AnalyticsWrapper.isPartnerMode() && firstUseRecorded)
        {
            // Track first use event.
            AnalyticsWrapper.trackEvent(AnalyticsEvent.FIRST_USE);
            firstUseRecorded = false;
        }

        // Until tracking opt-in is done, the opt-in screen is shown and no further startup steps
        // run.
        if (getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER)
                && SyncSettings.isTrackingOptInDone() == false)
        {
            if (getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER))
            {
                final Intent intent = new Intent(this, DialogActivity.class);
                intent.putExtra("com.telteno.sync.tracking.opt.in", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }

            finishWithoutAnimation();
        }
        else
        {
            // App opened is tracked once per session; the flag is cleared when the main screen is
            // reached.
            if (!sessionStarted)
            {
                AnalyticsWrapper.trackAppOpened();
                sessionStarted = true;
            }

            if (!SyncSettings.isEulaAccepted())
            {
                if (AnalyticsWrapper.isPartnerMode() && firstUseRecorded)
                {
                    // Track first use event if not previously tracked.
                    AnalyticsWrapper.trackEvent(AnalyticsEvent.FIRST_USE);
                    firstUseRecorded = false;
                }

                // Without network, checkNetworkAvailable shows the connection lost screen and no
                // EULA screen is started.
                if (checkNetworkAvailable())
                {
                    final Intent eulaIntent = new Intent(this, EulaActivity.class);
                    eulaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(eulaIntent);
                }
            }
            else
            {
                /*
                 * Check whether the stored user credentials are missing.
                 */
                if (SyncSettings.getOneIdToken(this).length() == 0 || SyncSettings.getUserId().length() == 0)
                {

                    if (checkNetworkAvailable())
                    {
                        if (getIntent().hasExtra("com.telteno.sync.extra.versioncheck.complete"))
                        {
                            final Intent intent = new Intent(this, IdPQueryActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);

                            // A false result means an upgrade is pending; the default true is not
                            // used here because hasExtra was checked.
                            if (!getIntent().getBooleanExtra("com.telteno.sync.extra.versioncheck.complete", true))
                            {
                                // The version check is posted 5000 ms later and still runs after
                                // this activity has finished.
                                new Handler().postDelayed(delayedVersionCheck, 5000);
                            }
                        }
                        else
                        {
                            Logger.debug("StartupActivity", "Start immediate version check");
                            final Intent intent = new Intent(this, VersionCheckActivity.class);
                            intent.putExtra("com.telteno.sync.extra.versioncheck.start", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }
                else if (!SyncSettings.areUserSettingsDefined())
                {
                    if (checkNetworkAvailable())
                    {
                        Logger.debug("StartupActivity", "Some user settings not yet defined, show wizard");
                        startNextScreen(AutoBackupWizardActivity.class);
                    }
                }
                else
                {
                    // Cleared so that the next pass through startup tracks app opened again.
                    sessionStarted = false;

                    /*
                     * Workaround: in debug mode, when this activity is not the
                     * task root, the existing task is resumed instead of
                     * starting MainActivity.
                     */
                    if (!isTaskRoot() && SyncApplication.debugMode)
                    {
                        Logger.debug("StartupActivity", "StartupActivity is not root so resume the task.");
                        // No new activity is started here.
                    }
                    else
                    {
                        Logger.debug("StartupActivity", "Starting MainActivity.");
                        startNextScreen(MainActivity.class);
                    }
                }
            }

            finishWithoutAnimation();
        }
    }

    /**
     * Starts the next screen. Performs a version check if needed.
     *
     * @param targetActivity
     *            Next screen to show
     */
    private void startNextScreen(final Class targetActivity)
    {
        // 86400000 ms is 24 hours since the last version check; within that time the target screen
        // opens directly.
        if (System.currentTimeMillis() - SyncSettings.getLastVersionCheckTime() > 86400000L)
        {
            if (!getIntent().hasExtra("com.telteno.sync.extra.versioncheck.complete"))
            {
                Logger.debug("StartupActivity", "Version check interval reached, start immediate version check");
                final Intent intent = new Intent(this, VersionCheckActivity.class);
                intent.putExtra("com.telteno.sync.extra.versioncheck.start", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else
            {
                // False means an upgrade is pending, so the upgrade screen is shown instead of the
                // target.
                if (!getIntent().getBooleanExtra("com.telteno.sync.extra.versioncheck.complete", true))
                {
                    final Intent intent = new Intent(this, VersionCheckActivity.class);
                    intent.putExtra("com.telteno.sync.extra.versioncheck.upgrade", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else
                {
                    final Intent intent = new Intent(this, targetActivity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
        else
        {
            final Intent intent = new Intent(this, targetActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Checks network availability and shows the connection lost screen if
     * network is not available.
     *
     * @return True if network is available; False if not
     */
    private boolean checkNetworkAvailable()
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null active network means there is no connection at all.
        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        boolean result = true;
        if (null == activeNetInfo)
        {
            // No network connection available.
            final ApplicationSyncError errorIntent = new ApplicationSyncError(
                    ApplicationSyncError.createApplicationErrorIntent(ErrorClass.ERROR_CLASS_LOGIN_FAILED,
                            new SyncException("No network connection.", SyncErrorType.NO_NETWORK)));
            ConnectionLostActivity.show(errorIntent, this);

            result = false;
        }
        else
        {
            // With the Wi-Fi-only setting, any active network that is not Wi-Fi counts as
            // unavailable.
            final boolean noWiFiConnection = SyncSettings.isWifiOnly()
                    && (null == activeNetInfo || ConnectivityManager.TYPE_WIFI != activeNetInfo.getType());

            if (noWiFiConnection)
            {
                // No WiFi connection available.
                final ApplicationSyncError errorIntent = new ApplicationSyncError(
                        ApplicationSyncError.createApplicationErrorIntent(ErrorClass.ERROR_CLASS_LOGIN_FAILED,
                                new SyncException("No WiFi connection.", SyncErrorType.NO_WIFI)));
                ConnectionLostActivity.show(errorIntent, this);

                result = false;
            }
        }

        return result;
    }

    private void finishWithoutAnimation()
    {
        // Passing 0 for both animations suppresses the transition when this screen closes.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Resets the cloudConfigDownloaded field to false so the cloud
     * configuration is downloaded again on the next startup.
     */
    public static void resetCloudConfigDownloaded()
    {
        // The next proceedStartup then starts the configuration download again.
        cloudConfigDownloaded = false;
    }
}
