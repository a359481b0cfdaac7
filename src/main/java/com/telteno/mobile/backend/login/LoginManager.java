/*
 * Base of the login flow. It declares the login, logout, relogin and subscription operations that
 * a subclass supplies, and holds the OneID client, the backend session, the context and the
 * current LoginObserver that subclasses share. Its concrete helpers send the OneID IdP and users
 * queries, each wrapped in a callback that forwards the parsed result to the caller's listener. It
 * also checks subscription expiry and sends error broadcasts as intents.
 */
package com.telteno.mobile.backend.login;

import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.backend.request.BackendSession;
import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.backend.media.BackendConfig;
import com.telteno.mobile.backend.oneid.IdpQuery;
import com.telteno.mobile.backend.oneid.OneIdClient;
import com.telteno.mobile.backend.oneid.UsersQuery;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;
import java.util.Date;

public abstract class LoginManager {
	static final String TAG = LoginManager.class.getSimpleName();
	protected final BackendSession fsioSession;
	protected final OneIdClient oneIdSession;
	protected FsioSessionWrapper session;
	/**
	 * Observer told of the current login's result; subclasses replace it on each login or relogin.
	 */
	protected LoginObserver observer;
	protected final Context context;

	protected LoginManager(Context context, OneIdClient oneid,
			BackendConfig fsio) {
		this.context = context;
		oneIdSession = oneid;
		fsioSession = fsio;
	}

	public abstract void login(LoginObserver observer);

	public abstract void logout();

	public abstract boolean isLoginOngoing();

	public abstract void cancelLogin();

	public abstract boolean isLoginNeeded();

	public abstract void startRelogin();

	public abstract void validateSubscription(ResultCallback callback,
			AccountDetails accountdetails);

	public abstract void onSessionLost(IOException ioexception);

	public abstract void resetTokens();

	/**
	 * The app id and operator id come from string resources, not from stored settings.
	 */
	public final void queryIdps(IdpListener callback) {
		Logger.debug(TAG, "executeIdPQuery");
		String appId = context.getString(R.string.ANDROID_ONEID_APP_ID);
		String operatorId = context.getString(R.string.OPERATOR_ID);
		IdpQuery request = new IdpQuery(
				appId, operatorId);
		IdpQueryCallback idpQueryObserver = new IdpQueryCallback(this, callback);
		oneIdSession.sendIdpQuery(request, idpQueryObserver);
	}

	public final void queryUsers(String oneIdToken,
			UsersListener callback) {
		UsersQuery request = new UsersQuery(
				oneIdToken);
		UsersQueryCallback observer = new UsersQueryCallback(this, callback);
		oneIdSession.sendUsersQuery(request, observer);
	}

	/**
	 * Expiry is judged against the account's own timestamp, not the device clock. A null end date
	 * counts as valid. An end one millisecond before the timestamp returns false, while an end
	 * equal to the timestamp is not before it and returns true.
	 */
	public static boolean isSubscriptionValid(AccountDetails accountInfo) {
		boolean isSubscriptionValid = true;
		Date subscriptionEndDate = accountInfo.getSubscriptionEnd();
		Date now = new Date(accountInfo.getTimestamp());
		if (subscriptionEndDate != null && subscriptionEndDate.before(now)) {
			Logger.debug(TAG,
					"executeSubscriptionValidityCheck - RETURNS FALSE - EXPIRED.");
			isSubscriptionValid = false;
		} else {
			Logger.debug(TAG,
					"executeSubscriptionValidityCheck - RETURNS TRUE - NOT EXPIRED.");
		}
		return isSubscriptionValid;
	}

	public static void notifySubscriptionExpired(Context context) {
		sendErrorBroadcast(context,
				ErrorClass.ERROR_CLASS_SUBSCRIPTION_EXPIRED, null);
	}

	/**
	 * The intent carries the error class name, the name of the code SyncError derives from e, and
	 * a flag that always asks to notify the user; several callers here pass a null e.
	 */
	protected static void sendErrorBroadcast(Context context,
			ErrorClass errorClass, IOException e) {
		Intent broadcast = new Intent();
		// Receivers pick up these errors by matching this action string.
		broadcast.setAction("com.telteno.mobile.sync.ERROR_BROADCAST");
		broadcast.putExtra(SyncError.EXTRA_ERROR_CLASS,
				errorClass.name());
		broadcast.putExtra(SyncError.EXTRA_ERROR_VALUE,
				SyncError.getErrorCode(e).name());
		broadcast.putExtra(SyncError.EXTRA_SHOULD_NOTIFY_USER,
				true);
		context.sendBroadcast(broadcast);
	}
}
