/*
 * Runs the two-stage login. login opens the backend session with a ticket built from the stored
 * OneID token and reports to FsioLoginListener. startRelogin logs in to OneID again through
 * OneIdLoginListener, which stores the new token and then queries users. isLoginNeeded decides
 * whether requests can go straight out, and it can itself start a relogin when the token has
 * reached its refresh date. A static counter shared with FsioLoginListener limits how often
 * onSessionLost retries.
 */
package com.telteno.mobile.backend.login;

import android.content.Context;

import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.backend.media.BackendConfig;
import com.telteno.mobile.backend.media.BackendException;
import com.telteno.mobile.backend.media.TicketProvider;
import com.telteno.mobile.backend.oneid.OneIdClient;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.SyncTimer;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SearchFilters;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.IOException;
import java.util.Date;

public final class LoginManagerImpl extends LoginManager {
    private final FsioLoginListener fsioListener;
    private final OneIdLoginListener oneIdListener;
    SyncTimer syncSession;
    /**
     * Static, so it is shared by every instance and keeps its value across managers;
     * FsioLoginListener raises it on some failures and resets it on success.
     */
    static int reloginAttempts = 0;

    public LoginManagerImpl(Context context,
			OneIdClient oneid, BackendConfig fsio) {
		super(context, oneid, fsio);
		// The byte 0 only selects the listeners' package-visible constructors.
		fsioListener = new FsioLoginListener(this, (byte) 0);
		oneIdListener = new OneIdLoginListener(this, (byte) 0);
		syncSession = null;
		SyncSettings.init();
		// SyncSettings.init runs first, so the operator id set on the fresh client params is read
		// after settings are initialised.
		fsio.getClientParams().reset();
		String operatorId = SyncSettings.getOperatorId();
		fsio.getClientParams().setOperatorId(operatorId);
	}

	@Override
	public final void logout() {
		SearchFilters.reset();
		resetTokens();
		sendErrorBroadcast(context, ErrorClass.ERROR_CLASS_LOGOUT, null);
	}

	@Override
	public final void login(LoginObserver observer) {
		Logger.info("LoginManagerImpl", "login");
		// Stored in the base field that both login listeners and onSessionLost report to.
		super.observer = observer;
		String oneIdToken = SyncSettings
				.getOneIdToken(context);
		Logger.debug("LoginManagerImpl", "fsioLogin");
		// The old session is invalidated before open, so the ticket login starts from a cleared
		// session.
		fsioSession.invalidate();
		String operatorId = SyncSettings.getOperatorId();
		((BackendConfig) fsioSession).getClientParams()
				.setOperatorId(operatorId);
		Logger.debug("LoginManagerImpl",
				(new StringBuilder("fsioLogin, operator id: ")).append(
						operatorId).toString());
		TicketProvider params = new TicketProvider(oneIdToken);
		fsioSession.open(params, fsioListener);
	}

	@Override
	public final boolean isLoginOngoing() {
		Logger.info(
				"LoginManagerImpl",
				(new StringBuilder("fsio login ongoing:")).append(
						fsioSession.isLoginInProgress()).append(
						", oneid login ongoing:").append(
						oneIdSession.isLoggingIn()).toString());
		// True while either the OneID stage or the backend stage is running.
		return oneIdSession.isLoggingIn() || fsioSession.isLoginInProgress();
	}

	@Override
	public final void cancelLogin() {
		Logger.info("LoginManagerImpl", "cancelLogin");
		// Each stage is cancelled only if it is in progress.
		if (fsioSession.isLoginInProgress())
			fsioSession.cancelLogin();
		if (oneIdSession.isLoggingIn())
			oneIdSession.abortLogin();
	}

	@Override
	public final boolean isLoginNeeded() {
		String mOneIdToken = SyncSettings.getOneIdToken(context);
		boolean flag = false;
		// A missing or empty token, or an invalid backend session, means a login is needed,
		// without looking at the refresh date.
		if (mOneIdToken == null
				|| mOneIdToken.length() <= 0
		        || !fsioSession.isSessionValid())
                flag = true;
        else {
            Context context = super.context;
            java.util.Date comparisonDate = SyncSettings.getTokenRefreshDate();
            Context context1 = super.context;
            SyncSettings.getOneIdToken(context1);
            Date currentTime = new Date();
            // A refresh date equal to the current time counts as due, since only a date strictly
            // after now passes.
            if(!comparisonDate.after(currentTime)) {
                // Token needs refreshing: drop the session and log in to OneID again.
                Logger.debug("LoginManagerImpl", (new StringBuilder()).append("Oneid token past refresh date: ").append(comparisonDate).toString());
                fsioSession.invalidate();
                startRelogin();
                flag = true;
            }
        }
		Logger.debug("LoginManagerImpl",
				(new StringBuilder("isLoginNeeded: ")).append(flag).toString());
		return flag;
	}

	@Override
	public final void onSessionLost(IOException fsioException) {
		Logger.error("LoginManagerImpl",
				(new StringBuilder()).append(toString())
						.append(" fsioSessionLost: ").append(
								fsioException.getMessage()).toString());
		// The session is dropped first in every branch, so any retry or logout starts without it.
		fsioSession.invalidate();
		if (fsioException instanceof BackendException) {
			if (fsioException.getMessage().startsWith(
					"Token has been revoked")
					|| ((BackendException) fsioException).getErrorInfo()
							.getErrorId().equals("oneid_token_revoked")
					|| 3 <= reloginAttempts) {
				reloginAttempts = 0;
				SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED,
						fsioException);
				// The observer gets 0 in place of an HTTP code.
				observer.onLoginFailed(fsioException, 0);
			} else {
				Logger.error("LoginManagerImpl",
						"FSIO login failed due to 104, trying re-login.");
				reloginAttempts++;
				startRelogin();
			}
		} else {
			// Any exception that is not a BackendException skips relogin: logout clears tokens and
			// broadcasts a logout before the observer hears of the failure.
			Logger.error("LoginManagerImpl", "FSIO session lost, logging out.");
			reloginAttempts = 0;
			logout();
			observer.onLoginFailed(fsioException, 0);
		}
	}

	@Override
	public final void startRelogin() {
		Logger.debug("LoginManagerImpl", "startRelogin");
		// The session wrapper hears the outcome, as it does of every login; a relogin started by
		// isLoginNeeded comes before any login call has set it.
		super.observer = ((SyncApplication) SyncApplication.getAppContext()).getApiClient();
		// A second OneID login is not started while one is running, though the observer above has
		// already been replaced.
		if (!oneIdSession.isLoggingIn())
			oneIdSession.login(SyncSettings
					.getOneIdToken(context), oneIdListener);
	}

	@Override
	public final void validateSubscription(ResultCallback callback,
			AccountDetails info) {
		// Synchronous: the callback runs before this method returns.
		boolean isSubscriptionValid = isSubscriptionValid(info);
		callback.onResult(isSubscriptionValid);
	}

	@Override
	public final void resetTokens() {
		Logger.debug("LoginManagerImpl", "resetTokensAndAllClientPreferences()");
		// Clears the user id and the device registered for that user, sets the account timestamp to
		// -1 and restores the resource operator id. Both sessions are then cleared, the user uuid of
		// the ticket login with them, so the next send needs a full login as whoever signs in next.
		SyncSettings
				.clearTokens();
		SyncSettings
				.setUserId("");
		SyncSettings.setDeviceId("");
		SyncSettings.setDeviceName("");
		SyncSettings.setLastAccountTimestamp(new Date(-1L));
		SyncSettings
				.setOperatorId(context.getString(R.string.OPERATOR_ID));
		oneIdSession.clearSession();
		((BackendConfig) fsioSession).getClientParams().reset();
		fsioSession.invalidate();
	}
}
