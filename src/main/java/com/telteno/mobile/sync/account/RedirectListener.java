package com.telteno.mobile.sync.account;

/**
 * Told when the account page has reached its redirect URL, or has failed with an error.
 */
public interface RedirectListener {
    void onRedirectError(int errorCode);
}
