/*
 * Receives error broadcasts for IdPQueryActivity and shows them through ConnectionLostActivity.
 * Login-failed and connection-established errors pass through unchanged. Any other error class is
 * replaced by a login-failed application error that wraps a NO_NETWORK SyncException. Broadcasts
 * with other actions are only logged.
 */
package com.telteno.mobile.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.error.ApplicationSyncError;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;

final class IdPErrorReceiver extends BroadcastReceiver {
	IdPErrorReceiver(final IdPQueryActivity activity) {
		this.activity = activity;
	}

	final IdPQueryActivity activity;

	/** Allows handling important errors during IdP query. */
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (action.equals("com.telteno.mobile.sync.ERROR_BROADCAST")) {
			SyncError syncError = new SyncError(intent);
			final ErrorClass errorClass = syncError.getErrorClass();
			// Both listed classes leave syncError as built from the intent.
			switch (errorClass) {
			case ERROR_CLASS_LOGIN_FAILED:
			case ERROR_CLASS_CONNECTION_ESTABLISHED:
				break;
			default:
				Logger.debug("IdPQueryActivity", "Got error " + errorClass.name() + ", will handle this as " + ErrorClass.ERROR_CLASS_LOGIN_FAILED.name());
				Intent i = ApplicationSyncError.createApplicationErrorIntent(ErrorClass.ERROR_CLASS_LOGIN_FAILED, new SyncException("Login failed at IdP query.", SyncErrorType.NO_NETWORK));
				syncError = new ApplicationSyncError(i);
				break;
			}
			// The error is shown for all three cases, including the replaced one.
			ConnectionLostActivity.showError(syncError, this.activity);
		} else {
			Logger.debug("IdPQueryActivity", "Unhandled broadcast: " + action);
		}
	}
}
