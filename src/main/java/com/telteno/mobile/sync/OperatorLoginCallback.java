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

    @Override
    public final void onUsers(String userId, long expiration, String hash, String affiliateOperatorId, String accountCategory) {
        if (userId != null) {
            String oldUserId = SyncSettings.getUserId();
            // The stored id must be non-null; empty means no earlier user, while a different id
            // logs out and is rejected, one user per installation.
            if (oldUserId.length() > 0 && !oldUserId.equals(userId)) {
                ((SyncApplication)SyncApplication.getAppContext()).getBackend().logout();
                OperatorLoginActivity.access$100(new SyncException("Not the same user as before. Only one user is supported per installation.", SyncErrorType.INVALID_USER));
            } else {
                // expiration is in epoch milliseconds, as the Date constructor expects.
                SyncSettings.setUserId(userId);
                Date tokenExpires = new Date(expiration);
                SyncSettings.setTokenExpiration(tokenExpires);
                if (hash != null)
                    SyncSettings.setUserHash(hash);
                // A null operator id or account category keeps the stored value; only non-null
                // values overwrite it.
                if (affiliateOperatorId == null) {
                    Logger.warn("OperatorLoginActivity", "operator id is null, using the old default operator id " + SyncSettings.getOperatorId() + " for now.");
                } else {
                    Logger.debug("OperatorLoginActivity", "affiliate operator id: " + affiliateOperatorId);
                    SyncSettings.setOperatorId(affiliateOperatorId);
                }
                if (accountCategory == null) {
                    Logger.warn("OperatorLoginActivity", "account category is null, using the default account category " + SyncSettings.getAccountCategory() + " for now.");
                } else {
                    Logger.debug("OperatorLoginActivity", "account category: " + accountCategory);
                    SyncSettings.setAccountCategory(accountCategory);
                }
                // Login continues only after all settings above are stored.
                activity.loginManager.login(activity);
            }
        } else {
            // A null userId is passed on to access$100 with no exception.
            OperatorLoginActivity.access$100(null);
        }
    }
}
