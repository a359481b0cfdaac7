/*
 * Opens the account settings page with session cookies set for the account host. On the UI thread,
 * onPreExecute creates the cookie sync manager, stores the cookie manager and host in fields, and
 * removes session cookies. doInBackground then waits one second, writes the cookies for that host
 * and syncs them. onPostExecute sets up the activity's web view, attaches an
 * AccountSettingsWebViewClient and loads the edit page. The later steps read the fields set in
 * onPreExecute, so they rely on AsyncTask calling it first.
 */
package com.telteno.mobile.sync.account;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.Logger;

/**
 * Asynchronous task for setting up cookies and loading user account page.
 */
final class CookieSetupTask extends AsyncTask {

    /**
     * The activity's webView must already be assigned before onPostExecute runs; MyAccountActivity
     * assigns it in onCreate before starting this task.
     */
    final MyAccountActivity activity;
    private CookieManager cookieManager;
    private String host;

    /**
     * Creates new CookieSetupTask instance.
     *
     * @param activity activity instance
     */
    CookieSetupTask(MyAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // wait a while before setting the cookies
        SystemClock.sleep(1000);
        cookieManager.setCookie(host, "authenticationToken="
                + SyncSettings.getOneIdToken(activity));
        cookieManager.setCookie(host, "pf-accept-language="
                + SyncApplication.getResourceLocale());
        cookieManager.setCookie(host, "oneid.operator="
                + activity.getString(R.string.OPERATOR_ID));

        String brand = activity.getString(R.string.BRAND_NAME);
        // The brand cookie is written only when the brand string is non-empty, so an empty
        // resource sends no brand cookie at all.
        if (!StringUtils.isEmpty(brand)) {
            cookieManager.setCookie(host, "oneid.brand=" + brand);
        }

        // OneID display mode
        cookieManager.setCookie(host, "oneid.display=mdialog");
        CookieSyncManager.getInstance().sync();

        // The result is ignored by onPostExecute, which only uses the fields.
        return false;
    }

    @Override
    protected final void onPostExecute(Object arg) {

        // WebView specialization
        WebSettings webSetting = activity.webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        // The activity is passed twice: as the owner used to find the web view and show dialogs,
        // and as the listener told when the redirect URL is reached.
        AccountSettingsWebViewClient accountSettingsWebViewClient = new AccountSettingsWebViewClient(activity,
                activity);
        activity.webView.setWebViewClient(accountSettingsWebViewClient);

        // Formulate the final URL
        String loadURL = host
                + "/OneID/portal/ui/account/edit?redirect_uri=https://127.0.0.1/";

        Logger.info("MyAccountActivity", "Loading URL: " + loadURL);
        // The redirect_uri here must match the URL that AccountSettingsWebViewClient.onPageStarted
        // compares against, or finishing the edit will not close the screen.
        activity.webView.loadUrl(loadURL);
    }

    @Override
    protected final void onPreExecute() {

        // Basic stuff
        CookieSyncManager.createInstance(activity);
        cookieManager = CookieManager.getInstance();
        // host is both the cookie domain and the base of the loaded URL.
        host = activity.getString(R.string.HOST_ONE_ID);

        // Make sure we start with clean sheet.
        cookieManager.removeSessionCookie();

        super.onPreExecute();
    }

}
