package com.telteno.mobile.sync.offline;

/**
 * Repeats an online request that came too soon after the previous one.
 */
final class OnlineRetryRunnable implements Runnable {

	final OfflineState state;

	OnlineRetryRunnable(OfflineState pState) {
		state = pState;
	}

	@Override
	public final void run() {
		state.goOnline();
	}
}
