/*
 * A Runnable that WakeLockManager posts with a delay; when it runs, it releases the manager's
 * locks.
 */
package com.telteno.mobile.sync;

final class ReleaseLocksTask implements Runnable {
	final WakeLockManager manager;

	ReleaseLocksTask(final WakeLockManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		this.manager.releaseLocks();
	}
}
