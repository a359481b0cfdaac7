/*
 * Handles the result of the users query sent by LoginManager.queryUsers. Unlike the IdP callback,
 * it calls its listener on failure too, passing null and 0, after logging the response code, any
 * failure message and a missing response. On success it forwards the user id, creation time,
 * email, first name and last name, in that order.
 */
package com.telteno.mobile.backend.login;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.oneid.UsersQuery;
import com.telteno.mobile.backend.oneid.UsersResponse;
import com.telteno.mobile.sync.util.Logger;

import java.io.IOException;

import junit.framework.Assert;

final class UsersQueryCallback implements RequestListener {
	final LoginManager login;
	final UsersListener callback;

	UsersQueryCallback(LoginManager manager, UsersListener l) {
		login = manager;
		callback = l;
	}

	@Override
	public final void onRequestDone(BackendRequest request) {
		Logger.info(LoginManager.TAG, "Users -query request done.");
		Assert.assertNotNull(request);
		Assert.assertTrue(request instanceof UsersQuery);
		UsersQuery usersQuery = (UsersQuery) request;
		UsersResponse usersResponse = (UsersResponse) usersQuery
				.getResponse();
		boolean requestSucceeded;
		// Both conditions are needed: a successful status with no parsed response still counts as
		// failed.
		if (request.isSuccessful() && usersResponse != null)
			requestSucceeded = true;
		else
			requestSucceeded = false;
		if (!requestSucceeded) {
			Logger.error(LoginManager.TAG,
					(new StringBuilder("OneID Users -query failed, response code: "))
							.append(request.getResponseCode()).toString());
			// The failure may be null even when the request failed, so its message is logged only
			// when there is one.
			IOException stackTrace = request.getFailure();
			if (stackTrace != null)
				Logger.error(LoginManager.TAG,
						(new StringBuilder("Users -query failure reason: "))
								.append(stackTrace.getMessage()).toString());
			if (usersResponse == null)
				Logger.error(LoginManager.TAG,
						"Users -query response was not received.");
			// A listener tells failure from success by a null first argument.
			callback.onUsers(null, 0L, null, null, null);
		} else {
			callback.onUsers(usersResponse.getUserId(), usersResponse.getCreationTime(),
					usersResponse.getEmail(), usersResponse.getFirstName(),
					usersResponse.getLastName());
		}
	}
}
