package com.telteno.mobile.sync.account;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.util.Logger;

/**
 * This WebViewClient is an interface for the webview and activity. It is used to intercept URL
 * visits, check if we currently on a redirect page and notify if necessary to the activity about
 * visiting one.
 */
public final class AccountSettingsWebViewClient extends WebViewClient {

    // error dialog tag
    private final static String ERROR_DIALOG_TAG = MyAccountActivity.class.getName() + "_ERROR_DIALOG";

    private final MyAccountActivity activity;
    final RedirectListener listener;

    // set once the redirect URL has been reached; suppresses the error dialog afterwards
    private boolean redirected = false;

    /**
     * Public constructor.
     *
     * @param activity activity owner
     * @param listener listener to be informed of the finale
     */
    public AccountSettingsWebViewClient(MyAccountActivity activity, RedirectListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Check if we have completed the settings editing session on OneID
        if (url.equals("https://127.0.0.1/")) {
            // The flag is set before the view stops, so errors after the redirect show no dialog.
            // The redirect page itself is never shown.
            redirected = true;
            hideWebView();
            listener.onRedirectError(WebViewClient.ERROR_UNKNOWN);
        }
    }

    /**
     * Hides and stops the webview.
     */
    private void hideWebView() {

        // If the layout has no such view, nothing is hidden or stopped.
        View view = activity.findViewById(R.id.operator_webview);
        if (view != null) {
            WebView webView = (WebView) view;
            webView.stopLoading();
            webView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Centrally handles any web views errors.
     *
     * @param errorCode error code
     */
    private void handleError(int errorCode) {

        // The view is hidden on every error. The dialog appears only before the redirect.
        hideWebView();

        if (!redirected) {
            // Show error dialog
            SyncDialog.showWarningDialog(activity, ERROR_DIALOG_TAG,
                    activity.getString(R.string.ERROR_BAD_SERVER_RESPONSE),
                    new RedirectErrorDialogListener(this, errorCode));
        }

    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String desc, String failingUrl) {
        Logger.info("AccountSettingsWebViewClient", "onReceivedError: " + errorCode + " " + desc);
        handleError(errorCode);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Logger.info("AccountSettingsWebViewClient", "onReceivedSslError: " + error.toString());
        // SSL errors take the same path as load errors, passing the primary error code.
        handleError(error.getPrimaryError());
    }

}
