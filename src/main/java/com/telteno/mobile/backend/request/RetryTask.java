package com.telteno.mobile.backend.request;

import com.telteno.mobile.sync.util.Logger;

/**
 * Sends a failed request again once its retry delay has passed, unless it was cancelled
 * meanwhile.
 */
final class RetryTask implements Runnable {
	private final BackendSession session;
	private final BackendRequest request;

	RetryTask(BackendSession session, BackendRequest request) {
		this.session = session;
		this.request = request;
	}

	@Override
	public final void run() {
		if (request.isCancelled() || !session.pendingRequests.containsKey(request)) {
			Logger.debug("BackendSession", "retry skipped, request cancelled: " + request.requestId);
			return;
		}
		Logger.debug("BackendSession", "retrying request: " + request.requestId);
		request.reset();
		request.execute(session.requestArgs, session.dispatcher, session);
	}
}
