/*
 * Holds an immutable message resource, button resource and URL. A message-only entry gets the OK
 * button and an empty URL. A URL entry uses a fixed login-error message and its own button
 * resource.
 */
package com.telteno.mobile.sync;

/**
 * Message and button resources for an OAuth login error
 */
public final class OAuthErrorEntry {
    final int messageResId;
    final int buttonResId;
    final String url;

    public OAuthErrorEntry(int messageResId) {
        this.messageResId = messageResId;
        this.buttonResId = R.string.OK;
        this.url = "";
    }

    public OAuthErrorEntry(String url) {
        this.messageResId = R.string.ERROR_OAUTH_LOGIN_4;
        this.buttonResId = R.string.BUTTON_OAUTH_LOGIN_TO_MY_BT;
        this.url = url;
    }
}
