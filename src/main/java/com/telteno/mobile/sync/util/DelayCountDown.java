package com.telteno.mobile.sync.util;

import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * The countdown of a DelayTimer: when it ends, the timer's callback is posted to the timer's
 * handler.
 */
final class DelayCountDown extends CountDownTimer {
	private final DelayTimer owner;

	DelayCountDown(DelayTimer owner, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.owner = owner;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		if (owner.debug) {
			Logger.verbose(DelayTimer.TAG, "left: " + millisUntilFinished);
		}
	}

	@Override
	public final void onFinish() {
		if (owner.debug && owner.startTime > 0) {
			Logger.debug(DelayTimer.TAG, "finished after " + (SystemClock.elapsedRealtime() - owner.startTime) + " ms, delay: "
					+ owner.delayMillis);
		}
		owner.handler.post(owner.callback);
	}
}
