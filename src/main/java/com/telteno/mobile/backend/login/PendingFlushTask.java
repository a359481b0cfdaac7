/*
 * Runnable posted by FsioSessionWrapper; it fails every request waiting in the wrapper's deferred
 * map when the message loop reaches it.
 */
package com.telteno.mobile.backend.login;

final class PendingFlushTask implements Runnable {
	final FsioSessionWrapper session;

	PendingFlushTask(FsioSessionWrapper wrapper) {
		session = wrapper;
	}

	@Override
	public final void run() {
		FsioSessionWrapper.failRequests(session.deferredRequests);
	}
}
