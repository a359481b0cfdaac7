package com.telteno.mobile.sync;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Clears the web session, so that the account page starts with only the cookies set for it and
 * leaves none behind.
 */
public final class SessionCleaner {

    public static void clear(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        OperatorWebViewClient.clearWebViewData(context);
    }
}
