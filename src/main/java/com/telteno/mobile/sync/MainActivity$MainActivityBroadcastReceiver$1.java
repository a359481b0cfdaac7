package com.telteno.mobile.sync;

class MainActivity$MainActivityBroadcastReceiver$1 extends SyncDialog.SyncDialogListener {
	final MainActivityBroadcastReceiver receiver;

	MainActivity$MainActivityBroadcastReceiver$1(MainActivityBroadcastReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onClick(int which) {
		// Stop, then start, so the sync manager begins again from a stopped state.
		SyncApplication.getSyncManager().stop();
		SyncApplication.getSyncManager().start();
	}
}
