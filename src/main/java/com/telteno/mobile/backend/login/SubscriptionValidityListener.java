/*
 * Checks each account update delivered by the sync timer. An expired subscription sends the
 * subscription-expired broadcast, and a valid one broadcasts that the connection is established,
 * so every update produces exactly one broadcast.
 */
package com.telteno.mobile.backend.login;

import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.sync.SyncListener;
import com.telteno.mobile.sync.util.Logger;

final class SubscriptionValidityListener implements SyncListener {
	final LoginManagerImpl owner;

	SubscriptionValidityListener(LoginManagerImpl loginImpl) {
		owner = loginImpl;
	}

	@Override
	public final void onAccountInfoUpdated(AccountDetails info) {
		// Uses the same timestamp-based rule as validateSubscription, so a null end date counts as
		// valid.
		if (!LoginManagerImpl.isSubscriptionValid(info)) {
			Logger.info("LoginManagerImpl",
					"Validity check told subscription has expired, so logout.");
			LoginManagerImpl.notifySubscriptionExpired(owner.context);
		} else {
			LoginManagerImpl.sendErrorBroadcast(owner.context,
					ErrorClass.ERROR_CLASS_CONNECTION_ESTABLISHED, null);
		}
	}
}
