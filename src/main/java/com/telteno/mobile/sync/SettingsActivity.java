/*
 * Builds the settings menu, choosing one of two layouts by whether a feedback address is
 * configured, and sends each row's click through onClick to another screen, a web page, logout or
 * a content reload. The backup and about screens are started with request code 0, and
 * onActivityResult passes their result code 1 on to whatever started this menu. When the main
 * screen's settings extra is present, the backup settings open at once, on top of this menu.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.sync.account.MyAccountActivity;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

public class SettingsActivity extends FragmentActivity implements View.OnClickListener
{

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An empty feedback address selects the reduced settings22 layout. The about, help, tips
        // and account rows get listeners only in the full layout branch.
        if (getResources().getString(R.string.FEEDBACK_EMAIL_ADDRESS).length() > 0)
        {
            setContentView(R.layout.settings);

            findViewById(R.id.settingsAboutApp).setOnClickListener(this);
            findViewById(R.id.settingsHelp).setOnClickListener(this);
            findViewById(R.id.settingsShowTips).setOnClickListener(this);

            // The account row is shown when the in-app account page is on or a change-details URL
            // is configured; onClick chooses between these two the same way.
            if ((true == getResources().getBoolean(R.bool.BOOL_ONE_ID_ACCOUNT_PAGE_FEATURE_ON))
                || (getString(R.string.URL_CHANGE_ACCOUNT_DETAILS).length() > 0))
            {
                final String username = SyncSettings.getAccountEmail();

                ((TextView) findViewById(R.id.account_item_detail_text)).setText(username);
                findViewById(R.id.settingsAccount).setOnClickListener(this);
                findViewById(R.id.settingsAccount).setVisibility(View.VISIBLE);
            }

            TextView capTitle = (TextView) findViewById(R.id.settingsAboutTitle);
            // The cast needs the title text to be a plain String. The uppercased copy replaces the
            // text the layout set.
            String titleText = (String) capTitle.getText();

            capTitle.setText(titleText.toUpperCase());

            capTitle = (TextView) findViewById(R.id.settingsAccountTitle);
            titleText = (String) capTitle.getText();

            capTitle.setText(titleText.toUpperCase());
        }
        else
        {
            setContentView(R.layout.settings22);
        }
        // These ids are looked up in both layouts, so each layout must contain them, or the calls
        // on the null result throw.
        findViewById(R.id.settingsBackup).setOnClickListener(this);
        findViewById(R.id.settingsNetwork).setOnClickListener(this);
        findViewById(R.id.settingsUpButton).setOnClickListener(this);
        findViewById(R.id.settingsLogout).setOnClickListener(this);

        // The reload row is made visible and clickable only when the test menu is enabled.
        if (SyncApplication.isTestMenuEnabled())
        {
            final View tmp = findViewById(R.id.settingsRefresh);
            tmp.setVisibility(View.VISIBLE);
            tmp.setOnClickListener(this);
        }

        View poweredByLogo = findViewById(R.id.poweredByLogo);
        if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
        {
            poweredByLogo.setVisibility(View.INVISIBLE);
        }

        if (getResources().getBoolean(R.bool.BOOL_TRACKING_SETTING_AVAILABLE_FOR_USER))
        {
            final View tmp = findViewById(R.id.settingsTracking);
            tmp.setVisibility(View.VISIBLE);
            tmp.setOnClickListener(this);
        }

        // Request code 0 lets a result of 1 from the backup settings reach onActivityResult and be
        // passed on.
        if (getIntent().hasExtra("com.telteno.sync.MainActivity.extra.settings"))
        {
            startActivityForResult(new Intent(this, AutoBackupSettingsActivity.class), 0);
        }
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
        case R.id.settingsUpButton:
            final Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
            // CLEAR_TOP returns to an existing main screen instead of stacking a new one, and
            // finish also removes this menu.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            break;
        case R.id.settingsBackup:
            startActivityForResult(new Intent(this, AutoBackupSettingsActivity.class), 0);

            break;
        case R.id.settingsNetwork:
            startActivity(new Intent(this, NetworkSettingsActivity.class));

            break;
        case R.id.settingsTracking:
            startActivity(new Intent(this, TrackingSettingsActivity.class));

            break;
        case R.id.settingsAboutApp:
            startActivityForResult(new Intent(this, AboutActivity.class), 0);

            break;
        case R.id.settingsHelp:
        {
            // Help opens an external URL. When no installed app can handle it, the error is logged
            // and a dialog is shown instead of letting the exception escape.
            final Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.URL_HELP)));
            AnalyticsWrapper.trackEvent(AnalyticsEvent.ACCOUNT_HELP);

            try
            {
                startActivity(helpIntent);
            }
            catch (ActivityNotFoundException noPickerError)
            {
                Logger.error(TAG, "", noPickerError);
                SyncDialog.showDialog(this, "", getString(R.string.ERROR_NO_SUITABLE_PICKER));
            }
            break;
        }
        case R.id.settingsShowTips:
            // Clearing the dismissed flag before opening the main screen lets the help overlay be
            // shown again.
            SyncSettings.setHelpOverlayDismissed(false);
            startActivity(new Intent(this, MainActivity.class));
            break;
        case R.id.settingsAccount:
            Intent accountIntent;
            // The same flag as in onCreate decides: the in-app account page wins, otherwise the
            // configured URL is opened in an external viewer.
            if (true == getResources().getBoolean(R.bool.BOOL_ONE_ID_ACCOUNT_PAGE_FEATURE_ON))
            {
                accountIntent = new Intent(this, MyAccountActivity.class);
            }
            else
            {
                String changeAccountDetailsAddress = getString(R.string.URL_CHANGE_ACCOUNT_DETAILS);

                if (changeAccountDetailsAddress == null)
                {
                    changeAccountDetailsAddress = "";
                }

                accountIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(changeAccountDetailsAddress));
            }

            AnalyticsWrapper.trackEvent(AnalyticsEvent.ACCOUNT_MY_ACCOUNT);
            try
            {
                startActivity(accountIntent);
            }
            catch (ActivityNotFoundException noPickerError)
            {
                Logger.error(TAG, "", noPickerError);
                SyncDialog.showDialog(this, "", getString(R.string.ERROR_NO_SUITABLE_PICKER));
            }
            break;

        case R.id.settingsLogout:
            // finish runs after logout so that this menu does not stay on the back stack.
            UserLogoutHelper.logout(this);
            finish();
            break;

        case R.id.settingsRefresh:
            ((SyncApplication) getApplication()).getContentStore().reload();
            finish();
            break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        /*
         * Propagate result code 1 of a child activity to the calling activity.
         */
        if (requestCode == 0 && resultCode == 1)
        {
            setResult(1);
        }
    }
}
