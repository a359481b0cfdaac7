/*
 * Handles the result of the IdP query sent by LoginManager.queryIdps. A successful query with a
 * response hands its providers to the IdpListener. Otherwise the login is cancelled and a
 * login-failed error is broadcast, and the listener is never called.
 */
package com.telteno.mobile.backend.login;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.oneid.IdpListResponse;
import com.telteno.mobile.backend.oneid.IdpQuery;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

final class IdpQueryCallback implements RequestListener {
	final LoginManager login;
	final IdpListener callback;

	IdpQueryCallback(LoginManager manager, IdpListener listener) {
		login = manager;
		callback = listener;
	}

	@Override
	public final void onRequestDone(BackendRequest request) {
		Assert.assertNotNull(request);
		Assert.assertTrue(request instanceof IdpQuery);
		IdpQuery idpQuery = (IdpQuery) request;
		IdpListResponse idpListResponse = (IdpListResponse) idpQuery
				.getResponse();
		// A request that reports success but carries no parsed response is still treated as
		// failed.
		if (!request.isSuccessful() || idpListResponse == null) {
			Logger.error(LoginManager.TAG,
					"No response from OneID for IdP -query, so cancelling login.");
			login.cancelLogin();
			IOException actualException = request.getFailure();
			// Falls back to a generic exception so that the broadcast always has a cause.
			if (actualException == null)
				actualException = new IOException("OneID Idp query failed.");
			SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED, actualException);
		} else {
			callback.onIdps(idpListResponse.getIdentityProviders());
		}
	}
}
