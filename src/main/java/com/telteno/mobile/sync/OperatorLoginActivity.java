/*
 * Runs operator proxy-flow login. It reads the provider methods passed in the launching intent,
 * picks a method whose type is "proxy", builds its login URL with app, operator and display
 * parameters, and starts OperatorActivity with that URL. A token returned by that activity is
 * stored with an assumed ten-minute expiry and passed to the backend's queryUsers together with an
 * OperatorLoginCallback. The LoginObserver methods then either move on to startup or cloud
 * configuration, or reset tokens and report failure. Failures go out through SyncError broadcasts,
 * and a receiver for the sync error broadcast action stays registered from onCreate to onDestroy.
 * With the test menu enabled, a button is shown for each method instead of login starting on its
 * own.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.login.LoginObserver;
import com.telteno.mobile.backend.oneid.ProviderMethod;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.cloudconfiguration.CloudConfigurationDownloadActivity;
import com.telteno.mobile.sync.messages.ChangeDefaultSmsAppActivity;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class OperatorLoginActivity extends FragmentActivity implements LoginObserver
{

    final ArrayList pendingOptions;
    /**
     * Login URL of the chosen proxy method, built by buildLoginUrl. If it is null or empty after
     * showLoginOptions, a login failure is broadcast instead of starting OperatorActivity. It is
     * not reset between calls, so a value from an earlier intent persists.
     */
    private String operatorUri;
    private String operatorId;
    /**
     * Rebuilt from the intent's parcelable array each time showLoginOptions finds that extra.
     */
    ProviderMethod[] operatorMethods;
    FsioSessionWrapper loginManager;
    private OperatorErrorBroadcastReceiver errorReceiver;
    View progressBar;
    /**
     * Test-menu buttons added by showLoginOptions. They are removed and the list is cleared at the
     * start of each call, so onNewIntent does not stack duplicate buttons.
     */
    private final ArrayList<View> optionViews = new ArrayList<View>();

    public OperatorLoginActivity()
    {
        operatorUri = null;
        operatorMethods = null;
        pendingOptions = new ArrayList(0);
    }

    /**
     * Reports the given IOException under the login-failed error class through the shared error
     * broadcast.
     */
    static void access$100(IOException exception)
    {
        SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, exception);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replacing the stored intent is needed because showLoginOptions reads its provider
        // methods from getIntent().
        setIntent(intent);
        showLoginOptions();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The application's API client, used here only to see whether a login is in progress and
        // to cancel it before starting another.
        loginManager = ((SyncApplication)getApplication()).getApiClient();
        errorReceiver = new OperatorErrorBroadcastReceiver(this, (byte)0);
        // Registered until onDestroy, so errors broadcast while OperatorActivity is on top are
        // received too.
        registerReceiver(errorReceiver, new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST"));
        setContentView(R.layout.idplogin);
        progressBar = findViewById(R.id.idploginProgressBar);
        View view = findViewById(R.id.poweredByLogo);
        // INVISIBLE (4) rather than GONE, so the logo's space stays in the layout.
        if(!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
            view.setVisibility(4);
        showLoginOptions();
    }

    private void showLoginOptions()
    {
        Intent intent;
        Parcelable aparcelable[];
        intent = getIntent();
        // Drop the buttons created by a previous call before building new ones.
        for(View old : optionViews)
            ((LinearLayout)findViewById(R.id.idplogin_login_options_layout)).removeView(old);
        optionViews.clear();
        aparcelable = intent.getParcelableArrayExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.PROXY_FLOW_AUTHORIZE");
        if(aparcelable != null)
        {
            operatorMethods = new ProviderMethod[aparcelable.length];
            for(int i = 0; i < operatorMethods.length; i++)
                operatorMethods[i] = (ProviderMethod)aparcelable[i];
            // Without the test menu, the shared proxy button is hidden and the loop stops at the
            // first method whose type matches "proxy" case-insensitively. With it, every method
            // gets its own button and no break happens, so the last proxy method sets operatorUri
            // and operatorId.
            if(operatorMethods != null && operatorMethods.length > 0)
            {
                ProviderMethod aprovidermethod[] = operatorMethods;
                int j = aprovidermethod.length;
                int i = 0;
                while(i < j)
                {
                    ProviderMethod providermethod = aprovidermethod[i];
                    String s2;
                    if(!SyncApplication.isTestMenuEnabled())
                    {
                        View view2 = findViewById(R.id.proxy_flow_button);
                        if(view2 != null)
                            view2.setVisibility(8);
                    } else
                    {
                        // Test menu: one button per provider method
                        View view = View.inflate(this, R.layout.proxy_flow_login, null);
                        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.idplogin_login_options_layout);
                        Button button = (Button)view.findViewById(R.id.proxy_flow_button);
                        s2 = buildLoginUrl(providermethod.getUrl());
                        button.setText(s2);
                        int k = getResources().getDimensionPixelSize(R.dimen.PADDING_DIM);
                        button.setPadding(0, k, 0, k);
                        button.setOnClickListener(new OperatorIdpClickListener(this, s2));
                        // Insertion index is capped at 4. With 2 children the button goes at index
                        // 2 (appended). With 6 children each new button goes at index 4, ahead of
                        // the ones added before it.
                        linearlayout.addView(view, Math.min(linearlayout.getChildCount(), 4));
                        optionViews.add(view);
                    }
                    if(providermethod.getType().equalsIgnoreCase("proxy"))
                    {
                        operatorUri = buildLoginUrl(providermethod.getUrl());
                        operatorId = providermethod.getId();
                        if(!SyncApplication.isTestMenuEnabled())
                            break;
                    }
                    i++;
                }
            }
        }
        // No usable URL means failure. Otherwise login starts at once unless the test menu is on,
        // in which case it waits for a button click.
        if(operatorUri == null || operatorUri.length() <= 0)
            SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
        else if(!SyncApplication.isTestMenuEnabled())
            startProxyLogin();
        if(SyncApplication.isTestMenuEnabled())
            findViewById(R.id.proxy_flow_button).setVisibility(8);
        // API 19 and later, where Android has a user-selected default SMS app, gets the check on
        // every call.
        if(Build.VERSION.SDK_INT >= 19)
            ChangeDefaultSmsAppActivity.checkDefaultSmsApp(this);
    }

    private String buildLoginUrl(String baseUri)
    {
        String s;
        if(baseUri != null && baseUri.length() > 0)
        {
            s = baseUri + "?app_id=" + getString(R.string.ANDROID_ONEID_APP_ID) + "&operator_key=" + getString(R.string.OPERATOR_ID) + "&redirect_url=https://127.0.0.1/";
            if(SyncSettings.useMobileDialog(this))
            {
                String s1 = getString(R.string.BRAND_NAME);
                if(s1 != null && s1.length() > 0)
                    s = s + "&brand=" + s1;
                s += "&display=mdialog&locale=" + getString(R.string.RESOURCE_LANGUAGE);
            }
        } else
        {
            s = "";
        }
        return s;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reattached on every start and bound to this activity; any earlier listener on that
        // button is replaced.
        findViewById(R.id.proxy_flow_button).setOnClickListener(new OperatorLoginClickListener(this));
    }

    final void startProxyLogin()
    {
        Intent intent;
        // Only one login is kept in flight: an ongoing one is cancelled before the new request.
        if(loginManager.isLoginOngoing())
        {
            Logger.debug("OperatorLoginActivity", "Login already ongoing, cancelling previous login before requesting new one...");
            loginManager.cancelLogin();
        }
        if(operatorUri != null)
        {
            Logger.debug("OperatorLoginActivity", "User selected Proxy flow login -sequence, start login...");
            // The operator id is saved, and the progress bar is shown, before OperatorActivity
            // launches. The progress bar is hidden again in onActivityResult or the observer
            // callbacks.
            SyncSettings.setOperatorId(operatorId);
            progressBar.setVisibility(0);
            intent = new Intent(this, OperatorActivity.class);
            intent.putExtra("com.telteno.mobile.sync.OperatorActivity.OPERATOR_URI", operatorUri);
            // This request code is the one onActivityResult checks for.
            startActivityForResult(intent, 48879);
        } else
        {
            SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(errorReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(48879 == requestCode)
        {
            // -1 is RESULT_OK and 0 is RESULT_CANCELED. OK with a token continues login. OK
            // without a token reports failure but keeps this screen open. Cancel closes quietly.
            // Any other code reports failure and closes.
            if(-1 == resultCode)
            {
                String newToken;
                Date expiryDate;
                newToken = data.getStringExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.ONEID_TOKEN");
                Logger.info("OperatorLoginActivity", "Actual token expiration date not available from OneID for the OAuth Proxy flow -call. Hardcoded expiration after ten minutes.");
                expiryDate = new Date();
                // Expiry is now plus 600000 ms, i.e. ten minutes.
                expiryDate.setTime(expiryDate.getTime() + 600000L);
                if(newToken != null)
                {
                    SyncSettings.setOneIdToken(newToken);
                    SyncSettings.setTokenRefreshDate(expiryDate);
                    ((SyncApplication)SyncApplication.getAppContext()).getBackend().queryUsers(newToken, new OperatorLoginCallback(this));
                } else
                {
                    progressBar.setVisibility(8);
                    SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
                }
            } else
            if(0 == resultCode)
            {
                progressBar.setVisibility(8);
                finish();
            } else
            {
                progressBar.setVisibility(8);
                SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, null);
                finish();
            }
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onLoginSucceeded()
    {
        SyncApplication.getAppContext();
        AnalyticsWrapper.setCredentials(SyncSettings.getAccountEmail());
        AnalyticsWrapper.trackEvent(AnalyticsEvent.EVENT_LOGIN_SUCCESS);
        progressBar.setVisibility(8);
        Intent intent;
        // 0x4000000 is FLAG_ACTIVITY_CLEAR_TOP. addFlags and setFlags give the same result on a
        // freshly built intent. With cloud configuration enabled, the download screen is started
        // with its start extra set to true.
        if(!getResources().getBoolean(R.bool.BOOL_CLOUD_CONFIGURATION_ENABLED))
        {
            intent = new Intent(this, StartupActivity.class);
            intent.addFlags(0x4000000);
        } else
        {
            intent = new Intent(this, CloudConfigurationDownloadActivity.class);
            intent.putExtra("com.telteno.sync.extra.cloudconfigurationdownload.start", true);
            intent.setFlags(0x4000000);
        }
        ((SyncApplication) getApplication()).onUserLogin();
        startActivity(intent);
        finish();
    }

    @Override
    public final void onLoginFailed(IOException exception, int responseCode)
    {
        // Backend tokens are reset so the token stored in onActivityResult is cleared before the
        // failure is broadcast with the exception.
        progressBar.setVisibility(8);
        ((SyncApplication)SyncApplication.getAppContext()).getBackend().resetTokens();
        SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, exception);
    }
}
