/*
 * Receives the outcome of the OneID relogin started by LoginManagerImpl.startRelogin. On success
 * it saves the new token and uses the token's expiration as the refresh date that isLoginNeeded
 * checks. It then queries the users service with the stored token and hands the answer to a
 * ReloginUsersListener. On failure it tells the manager's observer and, for a 401, also broadcasts
 * a login-failed error.
 */
package com.telteno.mobile.backend.login;

import android.content.Context;

import com.telteno.mobile.backend.api.SessionListener;
import com.telteno.mobile.backend.oneid.OneIdErrorInfo;
import com.telteno.mobile.backend.oneid.OneIdException;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.IOException;
import java.util.Date;

final class OneIdLoginListener implements SessionListener {
	final LoginManagerImpl owner;

	private OneIdLoginListener(LoginManagerImpl loginManagerImpl) {
		owner = loginManagerImpl;
	}

	OneIdLoginListener(LoginManagerImpl manager, byte marker) {
		this(manager);
	}

	@Override
	public final void onLoginReady() {
		Logger.info("LoginManagerImpl",
				(new StringBuilder()).append(toString()).append(
						" - OneId login succeeded").toString());
		String oneIdToken = owner.oneIdSession
				.getTokenInfo().getToken();
		Date oneIdTokenExpiration = owner.oneIdSession
				.getTokenInfo().getExpirationDate();
		Context context = owner.context;
		SyncSettings.setOneIdToken(oneIdToken);
		context = owner.context;
		SyncSettings
				.setTokenRefreshDate(oneIdTokenExpiration);
		String applicationToken = SyncSettings.getOneIdToken(owner.context);
		owner.queryUsers(applicationToken, new ReloginUsersListener(this));
	}

	@Override
	public final void onLoginFailed(IOException e, int i) {
		Logger.warn("LoginManagerImpl",
				(new StringBuilder()).append(toString()).append(
						" - OneId relogin failed.").toString());
		owner.observer.onLoginFailed(e, i);
		// The observer is told for every code; only a 401 also sends the user-facing broadcast
		// with a not-authorized error.
		if (i == 401)
			LoginManagerImpl.sendErrorBroadcast(owner.context,
					ErrorClass.ERROR_CLASS_LOGIN_FAILED, new OneIdException(
							"OneID relogin failed.",
							OneIdErrorInfo.NOT_AUTHORIZED));
	}
}
