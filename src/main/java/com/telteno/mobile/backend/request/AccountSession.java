package com.telteno.mobile.backend.request;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OneID web session: the authentication token that the sign-in and account pages leave in the
 * cookies of the OneID host.
 */
public final class AccountSession {

	private static final String TAG = AccountSession.class.getSimpleName();

	/**
	 * Prepares the cookie store of the web views; call before reading or setting cookies.
	 */
	public static void init(Context context) {
		CookieSyncManager.createInstance(context);
	}

	/**
	 * Returns the first group of the pattern in the cookie header, cut at the end of that cookie,
	 * or null when the pattern does not match.
	 */
	public static String findMatch(String cookies, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(cookies);
		if (!matcher.find()) {
			return null;
		}
		String value = matcher.group(1);
		int end = value.indexOf(';');
		if (end >= 0) {
			value = value.substring(0, end);
		}
		value = value.trim();
		return value.length() > 0 ? value : null;
	}

	/**
	 * Stores the token the OneID host holds in its cookies, which the account page may have
	 * renewed.
	 */
	public static void refresh(Context context) {
		init(context);
		String cookies = CookieManager.getInstance().getCookie(context.getString(R.string.HOST_ONE_ID));
		String token = (cookies == null) ? null : findMatch(cookies, "authenticationToken=(.*)");
		if (token != null) {
			Logger.debug(TAG, "OneID token refreshed from the account page session.");
			SyncSettings.setOneIdToken(token);
		}
	}
}
