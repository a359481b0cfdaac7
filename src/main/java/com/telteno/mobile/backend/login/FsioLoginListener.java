/*
 * Receives the outcome of the ticket login that LoginManagerImpl.login starts on its backend
 * session. On success it resets the shared relogin counter, tells the manager's observer, then
 * builds a SyncTimer on the application's API client and attaches a SubscriptionValidityListener,
 * so that account updates are checked after a refresh. On failure the HTTP code decides the path:
 * some failures go to the manager's session-lost handling, which may log in again, and the rest
 * are reported to the observer.
 */
package com.telteno.mobile.backend.login;

import com.telteno.mobile.backend.api.SessionListener;
import com.telteno.mobile.backend.media.BackendException;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.SyncTimer;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

final class FsioLoginListener implements SessionListener {
	/**
	 * Manager whose observer, session and syncSession fields this listener reads and replaces.
	 */
	final LoginManagerImpl owner;

	private FsioLoginListener(LoginManagerImpl loginManagerImpl) {
		owner = loginManagerImpl;
	}

	/**
	 * The byte argument is ignored; it only selects this package-visible constructor.
	 */
	FsioLoginListener(LoginManagerImpl manager, byte marker) {
		this(manager);
	}

	@Override
	public final void onLoginReady() {
		Logger.info("LoginManagerImpl",
				(new StringBuilder()).append(toString()).append(
						" - FSIO login succeeded").toString());
		Assert.assertNotNull(owner.observer);
		// The counter is reset before anything else, so a later session loss starts counting from
		// zero again.
		LoginManagerImpl.reloginAttempts = 0;
	    owner.observer.onLoginSucceeded();
		owner.session = ((SyncApplication) SyncApplication
				.getAppContext()).getApiClient();
		owner.syncSession = new SyncTimer(owner.session, 0L);
		Assert.assertNotNull(owner.syncSession);
		owner.syncSession
				.addListener(new SubscriptionValidityListener(owner));
		// The listener is registered before refresh is called, so the account details from this
		// refresh reach the subscription check.
		owner.syncSession.refresh();
	}

	@Override
	public final void onLoginFailed(IOException exception, int httpResponseCode) {
		Logger.info(
				"LoginManagerImpl",
				(new StringBuilder()).append(toString())
						.append(" - FSIO login failed: ").append(
								httpResponseCode).append(", ").append(
								exception.getMessage()).toString());
		// A 400 or 401 carrying the token-and-ticket mismatch code, or any 401, raises the counter
		// and goes to onSessionLost, and this method returns without telling the observer. Any
		// other 400 broadcasts connection lost and then still falls through to the observer, as
		// every other code does.
		if (httpResponseCode == 401 || httpResponseCode == 400) {
			if ((exception instanceof BackendException)
					&& BackendException.toErrorCode((BackendException) exception) == ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING) {
				Logger.warn(
						"LoginManagerImpl",
						(new StringBuilder("fsio/sebe ticket expired, error: ")).append(
								((BackendException) exception).getErrorInfo()
										.getDescription()).toString());
				LoginManagerImpl.reloginAttempts++;
				owner.onSessionLost(exception);
				return;
			}
			if (httpResponseCode == 401) {
				Logger.warn("LoginManagerImpl",
						"Authorization error, try to relogin");
				LoginManagerImpl.reloginAttempts++;
				owner.onSessionLost(exception);
				return;
			}
			SyncError.broadcastError(
					ErrorClass.ERROR_CLASS_CONNECTION_LOST, exception);
		}
		owner.observer.onLoginFailed(exception, httpResponseCode);
	}
}
