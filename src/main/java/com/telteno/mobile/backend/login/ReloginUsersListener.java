package com.telteno.mobile.backend.login;

import com.telteno.mobile.backend.oneid.OneIdErrorInfo;
import com.telteno.mobile.backend.oneid.OneIdException;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Users query after a silent OneID relogin. When it confirms the stored user, the FSIO login
 * continues with the new token; otherwise the relogin fails.
 */
final class ReloginUsersListener implements UsersListener {
	final OneIdLoginListener listener;

	ReloginUsersListener(OneIdLoginListener oneIdLoginListener) {
		listener = oneIdLoginListener;
	}

	@Override
	public final void onUsers(String userId, long creationTime, String email, String firstName, String lastName) {
		if (userId != null && userId.equals(SyncSettings.getUserId())) {
			Logger.info("LoginManagerImpl", "OneID relogin confirmed user, continue with FSIO login");
			// The session wrapper is the observer of every login.
			listener.owner.login(((SyncApplication) SyncApplication.getAppContext()).getApiClient());
		} else {
			listener.onLoginFailed(new OneIdException("OneID relogin did not confirm the user.",
					OneIdErrorInfo.NOT_AUTHORIZED), 401);
		}
	}
}
