/*
 * Hosts the account settings web page. onCreate keeps the web view that CookieSetupTask later
 * configures, clears the session and starts that task. When the web view client reaches the
 * redirect URL, onRedirectError refreshes the account session, clears the session again, drops the
 * web view cache and closes the screen.
 */
package com.telteno.mobile.sync.account;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.telteno.mobile.backend.request.AccountSession;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SessionCleaner;
import com.telteno.mobile.sync.util.Logger;

/**
 * Account settings screen implementation.
 */
public class MyAccountActivity extends FragmentActivity implements RedirectListener {

    /**
     * Package-private so CookieSetupTask can reach it; it is null until onCreate runs.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Init
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operator);
        webView = (WebView) findViewById(R.id.operator_webview);
        webView.setScrollContainer(true);
        webView.setDrawingCacheEnabled(true);

        // Cookie setup
        SessionCleaner.clear(this);
        CookieSetupTask cookieSetupTask = new CookieSetupTask(this);
        cookieSetupTask.execute();
    }

    @Override
    public final void onRedirectError(int errorCode) {
        Logger.info("MyAccountActivity", "OneID account settings -redirect URL reached with error code value: " + errorCode);
        AccountSession.refresh(this);
        SessionCleaner.clear(this);
        webView.clearCache(true);
        finish();
    }

}
