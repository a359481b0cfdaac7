package com.telteno.mobile.sync.versioncheck;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StartupActivity;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncDialogInterface;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Version check screen. With the start extra it asks the server for a newer version and returns
 * to StartupActivity with the complete extra, false while an upgrade is pending. With the upgrade
 * extra it offers the upgrade in the store.
 */
public class VersionCheckActivity extends FragmentActivity {

    private static final String START_EXTRA = "com.telteno.sync.extra.versioncheck.start";
    private static final String UPGRADE_EXTRA = "com.telteno.sync.extra.versioncheck.upgrade";
    private static final String COMPLETE_EXTRA = "com.telteno.sync.extra.versioncheck.complete";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.idpquery);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Kept so that onResume handles the latest request.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Intent intent = getIntent();
        // Each extra is removed once handled, so a later resume does not repeat it.
        if (intent.getBooleanExtra(START_EXTRA, false)) {
            intent.removeExtra(START_EXTRA);
            findViewById(R.id.idpQueryProgressBar).setVisibility(View.VISIBLE);
            new VersionChecker(((SyncApplication) getApplication()).getApiClient(), this,
                    getString(R.string.OPERATOR_ID)).check(SyncSettings.getAppVersion(this));
        } else if (intent.getBooleanExtra(UPGRADE_EXTRA, false)) {
            intent.removeExtra(UPGRADE_EXTRA);
            findViewById(R.id.idpQueryProgressBar).setVisibility(View.INVISIBLE);
            SyncDialog.showTwoButtonDialog(this, String.valueOf(System.currentTimeMillis()),
                    getString(R.string.PRODUCT_NAME), getString(R.string.UPGRADE_AVAILABLE_LABEL),
                    getString(R.string.YES), getString(R.string.NO), new SyncDialogInterface() {
                        @Override
                        public void onDialogPositiveActionSelected() {
                            openStore();
                            finish();
                        }

                        @Override
                        public void onDialogNegativeActionSelected() {
                            // Alone in its task the prompt stands in for the next screen, so the
                            // startup goes on; over other screens it only closes.
                            if (isTaskRoot()) {
                                continueStartup(true);
                            } else {
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * Called with the answer of the check started by this screen.
     */
    final void onVersionChecked(final boolean upgradeAvailable) {
        continueStartup(!upgradeAvailable);
    }

    /**
     * The server could not be asked: the startup goes on, and the check is repeated in the
     * background.
     */
    final void onVersionCheckFailed() {
        ((SyncApplication) getApplication()).scheduleDelayedCheck();
        continueStartup(true);
    }

    private void continueStartup(final boolean complete) {
        final Intent intent = new Intent(this, StartupActivity.class);
        intent.putExtra(COMPLETE_EXTRA, complete);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void openStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Logger.warn("VersionCheckActivity", "No store to open for the upgrade", e);
        }
    }
}
