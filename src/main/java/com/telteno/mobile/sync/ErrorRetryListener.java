/*
 * Dialog listener for error broadcasts that logs the user out whichever button is pressed, since
 * the item value is ignored.
 */
package com.telteno.mobile.sync;

class ErrorRetryListener extends SyncDialog.SyncDialogListener {

	final ErrorBroadcastReceiver errorReceiver;

	ErrorRetryListener(ErrorBroadcastReceiver receiver) {
		this.errorReceiver = receiver;
	}

	@Override
	public final void onDialogResult(int item) {
		// The subscription has expired: log out.
		((SyncApplication) SyncApplication.getAppContext())
				.getBackend().logout();
	}

}
