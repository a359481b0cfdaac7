/*
 * Turns an OAuth redirect into user-facing error resources. extractErrorCode reads the error_code
 * query parameter, and lookupError maps that code to an OAuthErrorEntry through a static,
 * unmodifiable table built once when the class initialises. The code is upper-cased before lookup,
 * and the table's keys are upper case. Codes not in the table get a new entry with the generic
 * authentication-failed message.
 */
package com.telteno.mobile.sync;

import android.net.Uri;

import com.telteno.mobile.sync.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * Maps OAuth redirect error codes to message resources
 */
public abstract class OAuthRedirectErrorUtil {
    private static final Map errorMap;

    /**
     * Returns null for a null redirect, without parsing, and also when the URI has no error_code
     * parameter.
     */
    public static String extractErrorCode(String redirectUri) {
        String erroCode = null;
        if ( redirectUri != null ) {
            Uri uri = Uri.parse(redirectUri);
            erroCode = uri.getQueryParameter("error_code");
        }
        return erroCode;
    }

    public static OAuthErrorEntry lookupError(String errorCode) {
        // errorCode must not be null, because Assert.assertNotNull throws AssertionFailedError
        // otherwise. A null from extractErrorCode has to be handled before this call.
        Assert.assertNotNull(errorCode);
        // Example: "bt500" becomes "BT500" and maps to the ERROR_OAUTH_LOGIN_2 entry.
        String key = errorCode.toUpperCase();
        OAuthErrorEntry value = (OAuthErrorEntry)errorMap.get(key);
        if (value == null) {
            // An unknown code such as "XY1" gets a new entry on each call, with the OK button and
            // an empty URL.
            value = new OAuthErrorEntry(R.string.ERROR_AUTHENTICATION_FAILED);
            Logger.error("OAuthRedirectErrorUtil", "unknown error key: " + errorCode + ", using default: " + value.messageResId);
        } else {
            Logger.debug("OAuthRedirectErrorUtil", "mapped key " + errorCode + " to resid: " + value.messageResId + " with button text resid: " + value.buttonResId);
        }
        return value;
    }
    
    /**
     * Map of known error codes to OAuth-browser error string resources
     */
    static {
        // The table has 18 entries, and with HashMap's default 0.75 load factor a capacity of 18
        // fits them without resizing. Several codes share one message, and two codes use the URL
        // form of OAuthErrorEntry.
        Map map = new HashMap(18);
        map.put("BT40040", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_1));
        map.put("BT500", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40003", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40004", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40005", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40006", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40010", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40030", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40031", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40032", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_2));
        map.put("BT40016", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_3));
        map.put("BT40015", new OAuthErrorEntry("https://www.operator.example/cloudact15"));
        map.put("BT40017", new OAuthErrorEntry("https://www.operator.example/cloudact17"));
        map.put("BT40018", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_5));
        map.put("BT40019", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_5));
        map.put("BT40020", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_5));
        map.put("BT40021", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_5));
        map.put("BT40022", new OAuthErrorEntry(R.string.ERROR_OAUTH_LOGIN_5));
        // Only the unmodifiable view is stored, so the table cannot change after initialisation.
        errorMap = Collections.unmodifiableMap(map);
    }
}
