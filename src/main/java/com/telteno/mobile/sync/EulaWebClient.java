/*
 * Keeps the EULA WebView on the EULA URL and turns page-load outcomes into activity states.
 * Navigation to other URLs is blocked, a finished EULA load enables the accept button, and a
 * failed load shows the unavailable state. onLoadResource and onReceivedError share
 * activity.accepted with onPageFinished: loading the EULA resource sets it to false, and an error
 * for that URL sets it to true.
 */
package com.telteno.mobile.sync;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telteno.mobile.sync.util.Logger;

final class EulaWebClient extends WebViewClient {
    final EulaActivity activity;

    EulaWebClient(EulaActivity activity2) {
        activity = activity2;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.equals(activity.eulaUrl)) {
            // Returning true consumes the navigation, so links to any other URL do nothing in this
            // view.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // about:blank is only logged; it neither enables the button nor shows the unavailable
        // state.
        if (url.equals("about:blank")) {
            Logger.info("EulaActivity", "finished blank");
        } else if (activity.accepted || !activity.eulaUrl.equals(view.getUrl()) || !activity.checkEulaAvailable()) {
            Logger.error("EulaActivity", "Failed to load EULA: " + url);
            EulaActivity.showUnavailableState(activity);
        } else {
            activity.progressLayout.setVisibility(View.GONE);
            activity.acceptButton.setEnabled(true);
            Logger.info("EulaActivity", "Success in loading EULA.");
        }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
        if (url.equals(activity.eulaUrl)) {
            activity.accepted = false;
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (failingUrl.equals(activity.eulaUrl)) {
            activity.accepted = true;
        }
        Logger.error("EulaActivity", "onReceivedError " + errorCode + " " + failingUrl + ": " + description);
    }
}
