/*
 * Dialog handler that restarts the sync manager by stopping and then starting it, whatever result
 * the dialog reports.
 */
package com.telteno.mobile.sync;

class SyncRestartListener extends SyncDialog.SyncDialogListener {
	final MainBroadcastReceiver receiver;

	SyncRestartListener(MainBroadcastReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onDialogResult(int which) {
		SyncApplication.getSyncManager().stop();
		SyncApplication.getSyncManager().start();
	}
}
