package com.telteno.mobile.sync.util;

import android.os.SystemClock;

/**
 * The countdown of a DelayTimer: when it ends, the timer's callback runs on the timer's handler. A
 * countdown cancelled before then, one of no delay included, never runs the callback.
 */
final class DelayCountDown implements Runnable {
	private final DelayTimer owner;
	private final long millisInFuture;

	DelayCountDown(DelayTimer owner, long millisInFuture, long countDownInterval) {
		this.owner = owner;
		this.millisInFuture = millisInFuture;
	}

	final void start() {
		owner.handler.postDelayed(this, millisInFuture);
	}

	final void cancel() {
		owner.handler.removeCallbacks(this);
	}

	@Override
	public final void run() {
		if (owner.debug && owner.startTime > 0) {
			Logger.debug(DelayTimer.TAG, "finished after " + (SystemClock.elapsedRealtime() - owner.startTime) + " ms, delay: "
					+ owner.delayMillis);
		}
		owner.callback.run();
	}
}
