package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.api.SessionListener;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.BackendSession;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.sync.util.Logger;

/**
 * The OneID client: IdP and users queries, and the silent renewal of the stored OneID token.
 */
public final class OneIdClient extends BackendSession {
	private TokenInfoQuery loginRequest;
	private SessionListener loginListener;
	private TokenInfoQuery tokenInfo;

	/**
	 * @param hostOneId the OneID host, without a trailing "/"
	 */
	public OneIdClient(String hostOneId) {
		super(new RequestArgs(hostOneId));
	}

	public final void sendIdpQuery(IdpQuery query, RequestListener listener) {
		send(query, listener);
	}

	public final void sendUsersQuery(UsersQuery query, RequestListener listener) {
		send(query, listener);
	}

	/**
	 * Renews the token; the listener hears the outcome, and {@link #getTokenInfo()} then holds the
	 * new token.
	 */
	public final void login(String token, SessionListener listener) {
		Logger.debug("OneIdClient", "login");
		abortLogin();
		loginListener = listener;
		loginRequest = new TokenInfoQuery(token);
		send(loginRequest, new LoginCallback());
	}

	public final boolean isLoggingIn() {
		return loginRequest != null;
	}

	public final void abortLogin() {
		if (loginRequest != null) {
			cancelRequest(loginRequest);
			loginRequest = null;
			loginListener = null;
		}
	}

	/**
	 * @return the token of the last renewal (getToken, getExpirationDate), or null
	 */
	public final TokenInfoQuery getTokenInfo() {
		return tokenInfo;
	}

	/**
	 * Forgets the token and stops a running renewal.
	 */
	public final void clearSession() {
		abortLogin();
		tokenInfo = null;
	}

	/**
	 * Hands the outcome of a renewal to the login listener.
	 */
	private final class LoginCallback implements RequestListener {
		@Override
		public final void onRequestDone(BackendRequest request) {
			if (request != loginRequest) {
				return;
			}
			SessionListener listener = loginListener;
			loginRequest = null;
			loginListener = null;
			if (request.isSuccessful()) {
				tokenInfo = (TokenInfoQuery) request;
				listener.onLoginReady();
			} else {
				listener.onLoginFailed(request.getFailure(), request.getResponseCode());
			}
		}
	}
}
