package com.telteno.mobile.sync;

class MainActivity$MainActivityBroadcastReceiver$1 extends SyncDialog.SyncDialogListener {
	final MainBroadcastReceiver receiver;

	MainActivity$MainActivityBroadcastReceiver$1(MainBroadcastReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onDialogResult(int which) {
		// Stop, then start, so the sync manager begins again from a stopped state.
		SyncApplication.getSyncManager().stop();
		SyncApplication.getSyncManager().start();
	}
}
