/*
 * Runs the operator login page inside a WebView and watches its navigation for the end of
 * authentication. onPageStarted and onPageFinished both call handleAuthCookie. Once a URL with the
 * local callback prefix appears, that method reads the token from the login host's cookies and
 * passes it to OperatorCallback a single time, and the web view is hidden. A load error, an OAuth
 * error key in the URL, or a callback URL without a token each raises a login-error dialog, with
 * errorShown allowing only the first. SSL errors are put to the user per certificate; accepted
 * certificates and waiting handlers sit in package-visible fields shared with the listeners that
 * are built with this client.
 */
package com.telteno.mobile.sync;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.telteno.mobile.backend.request.AccountSession;
import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

public final class OperatorWebViewClient extends WebViewClient {
    /**
     * Set once a token has been found. It stops handleAuthCookie from reading cookies or calling
     * the callback again.
     */
    boolean authComplete = false;
    private final CookieManager cookieManager;
    final OperatorCallback callback;
    final OperatorActivity activity;
    private final View progressBar;
    /**
     * Set alongside authComplete, but this flag is what handleAuthCookie returns. Once it is true,
     * every later page start hides the web view.
     */
    private boolean tokenReceived = false;
    /**
     * Base64 keys of the certificates the user has accepted; onReceivedSslError proceeds at once
     * for these.
     */
    final List acceptedCertificates = new ArrayList();
    /**
     * Maps a certificate key to the SslErrorHandler list waiting on the open question about that
     * certificate.
     */
    final Map pendingSslHandlers = new HashMap();
    /**
     * Becomes true once a login-error or OAuth-error dialog has been shown; after that, further
     * errors are only logged.
     */
    boolean errorShown = false;
    /**
     * Key of the certificate from the most recent SSL error; it is empty when the saved
     * certificate state has no encoded form.
     */
    String certificateKey;

    /**
     * Both arguments must be non-null, or junit's Assert throws. The activity's layout must
     * already contain the progress bar. Cookies are enabled because the token is read from them.
     */
    public OperatorWebViewClient(OperatorActivity activity, OperatorCallback callback) {
        Assert.assertNotNull(activity);
        Assert.assertNotNull(callback);
        this.activity = activity;
        this.progressBar = this.activity.findViewById(R.id.operatorProgressBar);
        AccountSession.init(SyncApplication.getAppContext());
        this.cookieManager = CookieManager.getInstance();
        this.cookieManager.setAcceptCookie(true);
        this.callback = callback;
    }

    @Override
    public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Always resends a form submission that is being reloaded, without asking the user.
        resend.sendToTarget();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.verbose("OperatorWebViewClient", "onPageStarted: '" + Logger.sanitize(url) + "'");
        super.onPageStarted(view, url, favicon);
        // 0 is View.VISIBLE: the bar appears for each page load and is hidden again in
        // onPageFinished.
        this.progressBar.setVisibility(0);
        // Once a token is known, the web view is stopped and hidden at the start of any page.
        if (handleAuthCookie(url)) {
            hideWebView();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.verbose("OperatorWebViewClient", "shouldOverrideUrlLoading: '" + Logger.sanitize(url) + "'");
        // A link tap goes to an external app only when the resource flag says login-page links
        // should not open embedded. Navigations with other hit types stay in the WebView.
        if (!this.activity.getResources().getBoolean(R.bool.BOOL_OPEN_LOGIN_PAGE_LINKS_EMBEDDED) && view != null && url != null && view.getHitTestResult() != null) {
            int hitType = view.getHitTestResult().getType();
            Logger.verbose("OperatorWebViewClient", "HitTestResult: " + hitType);
            // 7 and 8 are HitTestResult.SRC_ANCHOR_TYPE and SRC_IMAGE_ANCHOR_TYPE, meaning the
            // user touched a link or an image link.
            if (hitType == 7 || hitType == 8) {
                Logger.verbose("OperatorWebViewClient", "User selected URL: '" + Logger.sanitize(url) + "'");
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    this.activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // No app handles the link, so it is logged and falls through to load inside
                    // the WebView.
                    Logger.info("OperatorWebViewClient", "", e);
                }
            }
        }
        Logger.verbose("OperatorWebViewClient", "Redirect URL: '" + Logger.sanitize(url) + "'");
        // Returning false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.verbose("OperatorWebViewClient", "Received error - error code: " + errorCode + ", description: " + description + ", failing URL: '" + Logger.sanitize(failingUrl) + "'");
        // Once an error dialog has been shown, later errors are only logged.
        if (this.errorShown) {
            return;
        }
        // Failures on the local callback URL are skipped here. onPageFinished decides whether that
        // URL means success or error code 1000.
        if (failingUrl == null || (failingUrl != null && !failingUrl.startsWith("https://127.0.0.1/"))) {
            showLoginError(errorCode);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Logger.verbose("OperatorWebViewClient", "onPageFinished: '" + Logger.sanitize(url) + "'");
        super.onPageFinished(view, url);
        // The token check runs before any error handling, so a finished login is not reported as
        // an error.
        boolean authenticated = handleAuthCookie(url);
        if (!authenticated && !this.errorShown) {
            // The redirect URL may carry an OAuth error key. OAuthRedirectErrorUtil maps it to
            // message and button resources, and OAuthErrorDialogListener receives the entry.
            String errCode = OAuthRedirectErrorUtil.extractErrorCode(url);
            if (errCode != null) {
                Logger.error("OperatorWebViewClient", "oauth err received, error key: " + errCode);
                OAuthErrorEntry errEntry = OAuthRedirectErrorUtil.lookupError(errCode);
                String msg = this.activity.getString(errEntry.messageResId);
                String okBtn = this.activity.getString(errEntry.buttonResId);
                SyncDialog.showOneButtonDialog(this.activity.getString(R.string.ERROR_LOGIN_FAILED_TITLE), this.activity, "com.telteno.mobile.sync.OperatorWebViewClient", msg, okBtn, new OAuthErrorDialogListener(this, errEntry));
                this.errorShown = true;
            }
        }
        // Reaching the callback URL without a token counts as a failure and is reported as
        // internal code 1000, which showLoginError maps to ERROR_AUTHENTICATION_FAILED.
        // errorShown, possibly set just above, keeps a second dialog from stacking.
        if (!authenticated && !this.errorShown && url.startsWith("https://127.0.0.1/")) {
            showLoginError(1000);
        }
        // Clears the cache after every page load, disk files included (true), then hides the
        // progress bar (8 is View.GONE).
        view.clearCache(true);
        this.progressBar.setVisibility(8);
    }

    /**
     * Maps an error code to a message resource and shows it in a one-button dialog after hiding
     * the web view. For example, -8 gives ERROR_REQUEST_TIMEOUT, while an unlisted code such as -1
     * keeps the ERROR_BAD_SERVER_RESPONSE default and logs a warning.
     */
    private void showLoginError(int errorCode) {
        int resId = R.string.ERROR_BAD_SERVER_RESPONSE;
        switch (errorCode) {
            case -15:
            case -14:
            case -13:
            case -12:
            case -10:
            case -9:
            case -7:
            case -6:
            case -5:
            case -3:
            case -2:
                resId = R.string.ERROR_BAD_SERVER_RESPONSE;
                break;
            case -11:
                resId = R.string.ERROR_LOGIN_FAILED_BECAUSE_SYSTEM_TIME;
                break;
            case -8:
                resId = R.string.ERROR_REQUEST_TIMEOUT;
                break;
            case -4:
                resId = R.string.ERROR_ACCOUNT_ACTIVATION_FAILED_QUERY;
                break;
            case 1000:
                resId = R.string.ERROR_AUTHENTICATION_FAILED;
                break;
            default:
                Logger.warn("OperatorWebViewClient", "unknown error: " + errorCode);
                break;
        }
        Logger.error("OperatorWebViewClient", "err code: " + errorCode + " mapped to id: " + resId);
        String localizedMessage = this.activity.getString(resId);
        String localizedTitle = this.activity.getString(R.string.ERROR_LOGIN_FAILED_TITLE);
        hideWebView();
        // The OAuth error dialog uses the same tag, so this check keeps a second copy off the
        // screen. errorShown is set only when a dialog is actually shown.
        if (this.activity.getSupportFragmentManager().findFragmentByTag("com.telteno.mobile.sync.OperatorWebViewClient") == null) {
            SyncDialog.showOneButtonDialog(localizedTitle, this.activity, "com.telteno.mobile.sync.OperatorWebViewClient", localizedMessage, this.activity.getString(R.string.OK), new LoginErrorDialogListener(this));
            this.errorShown = true;
        }
    }

    /**
     * Stops any load in progress and makes the web view invisible (4 is View.INVISIBLE) while it
     * keeps its layout space. Does nothing if the activity's layout has no such view.
     */
    private void hideWebView() {
        WebView webView = (WebView) this.activity.findViewById(R.id.operator_webview);
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(4);
        }
    }

    // Certificates are keyed by their Base64 encoding; while the user is being asked
    // about a certificate, further handlers for it wait for the answer.
    @Override
    public final void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Logger.verbose("OperatorWebViewClient", "onReceivedSslError: " + error.getPrimaryError());
        // The key is reset for each error, so a certificate whose saved state lacks the encoded
        // form leaves an empty key.
        this.certificateKey = "";
        Bundle bundle = SslCertificate.saveState(error.getCertificate());
        if (bundle.containsKey("x509-certificate")) {
            // Flag 2 is Base64.NO_WRAP, which gives a single-line key to compare in the list and
            // map.
            this.certificateKey = Base64.encodeToString(bundle.getByteArray("x509-certificate"), 2);
            if (this.acceptedCertificates.contains(this.certificateKey)) {
                Logger.verbose("OperatorWebViewClient", "already accepted by user");
                handler.proceed();
                return;
            }
            // A question about this certificate is already open, so the handler is queued instead
            // of raising a second dialog.
            List<SslErrorHandler> otherHandlers = (List) this.pendingSslHandlers.get(this.certificateKey);
            if (otherHandlers != null) {
                Logger.verbose("OperatorWebViewClient", "already prompting, add to pending handlers list");
                otherHandlers.add(handler);
                return;
            }
            // The first handler for this certificate starts the pending list, and the dialog below
            // is then shown.
            List<SslErrorHandler> pendingHandlers = new ArrayList();
            pendingHandlers.add(handler);
            this.pendingSslHandlers.put(this.certificateKey, pendingHandlers);
        }
        // Reached for the first handler of a certificate. It is also reached whenever the
        // certificate has no encoded form, and then no pending entry is made.
        SyncDialog.showTwoButtonDialog(this.activity, "OperatorWebViewClient.CERTIFICATE_QUERY", this.activity.getString(R.string.SSL_CERTIFICATE_QUERY_TITLE), error.getCertificate().toString(), this.activity.getString(R.string.YES), this.activity.getString(R.string.NO), new CertificateQueryListener(this, handler));
    }

    /**
     * Clears the saved form data and the saved user names and passwords for the app's WebViews.
     * Nothing happens if no database instance is returned.
     */
    public static void clearWebViewData(Context context) {
        WebViewDatabase db = WebViewDatabase.getInstance(context);
        if (db != null) {
            db.clearFormData();
            db.clearUsernamePassword();
        }
    }

    // Once the login redirects to the local callback URL, reads the authentication
    // token from the login host's cookies and hands it to the callback.
    private boolean handleAuthCookie(String url) {
        Logger.verbose("OperatorWebViewClient", "finishSequenceIfReady: '" + Logger.sanitize(url) + "'");
        // The lookup runs only until the first token is found, and only for URLs that begin with
        // the callback prefix.
        if (!this.authComplete && url.startsWith("https://127.0.0.1/")) {
            String hostname = this.activity.getString(R.string.HOST_ONE_ID);
            String cookiesToHostname = this.cookieManager.getCookie(hostname);
            if (cookiesToHostname == null) {
                Logger.debug("OperatorWebViewClient", "No cookies via this response for " + hostname);
            } else {
                // A cookie string with an authenticationToken value yields the token. If only
                // other cookies are present, the token is null and an error is logged.
                String token = AccountSession.findMatch(cookiesToHostname, "authenticationToken=(.*)");
                if (token != null) {
                    Logger.debug("OperatorWebViewClient", "We got authentication cookie for " + hostname);
                    // authComplete is set before the callback runs, so a navigation triggered from
                    // the callback cannot re-enter this branch.
                    this.authComplete = true;
                    this.callback.onTokenReceived(token);
                    this.tokenReceived = true;
                } else {
                    Logger.error("OperatorWebViewClient", "We got cookies but no token.");
                }
            }
        }
        // Returns the sticky flag, not whether this URL matched: after a token has been found,
        // every call returns true.
        return this.tokenReceived;
    }
}
