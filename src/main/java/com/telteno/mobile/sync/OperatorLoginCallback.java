package com.telteno.mobile.sync;

import com.telteno.mobile.backend.login.UsersListener;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.Date;

final class OperatorLoginCallback implements UsersListener {
    final OperatorLoginActivity activity;

    OperatorLoginCallback(OperatorLoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Receives the users query answer in the order UsersListener passes it: user id, creation
     * time, e-mail, first name and last name.
     */
    @Override
    public final void onUsers(String userId, long creationTime, String email, String firstName, String lastName) {
        if (userId != null) {
            String oldUserId = SyncSettings.getUserId();
            // The stored id must be non-null; empty means no earlier user, while a different id
            // logs out and is rejected, one user per installation.
            if (oldUserId.length() > 0 && !oldUserId.equals(userId)) {
                // The error goes out before the logout's broadcast, which would otherwise restart
                // the startup before the error is shown.
                OperatorLoginActivity.access$100(new SyncException("Not the same user as before. Only one user is supported per installation.", SyncErrorType.INVALID_USER));
                ((SyncApplication)SyncApplication.getAppContext()).getBackend().logout();
            } else {
                // creationTime is in epoch milliseconds, as the Date constructor expects. The
                // token refresh date was stored when the token arrived, and the operator id when
                // the login method was chosen.
                SyncSettings.setUserId(userId);
                Logger.debug("OperatorLoginActivity", "user created: " + new Date(creationTime) + ", name: " + firstName + " " + lastName);
                if (email != null)
                    SyncSettings.setUserHash(email);
                // Login continues only after all settings above are stored.
                activity.loginManager.login(activity);
            }
        } else {
            // A null userId is passed on to access$100 with no exception.
            OperatorLoginActivity.access$100(null);
        }
    }
}
