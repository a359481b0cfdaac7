package com.telteno.mobile.backend.request;

import java.io.IOException;

import junit.framework.Assert;

/**
 * Gets a ticket for a session: runs one ticket request at a time and reports the ticket, or the
 * failure, to the session's {@link RequestExecutor}.
 */
public abstract class BaseTicketHandler implements RequestListener {
	protected ResultRequest currentRequest;
	protected RequestExecutor listener;

	/**
	 * Builds the ticket request for the given arguments and runs it with {@link #execute}.
	 */
	public abstract void requestTicket(RequestArgs args, RequestCallbacks callbacks, RequestExecutor executor);

	public final void start(RequestArgs args, RequestCallbacks callbacks, RequestExecutor executor) {
		Assert.assertFalse("Ticket request already running", isRunning());
		listener = executor;
		requestTicket(args, callbacks, executor);
	}

	protected final void execute(BackendRequest request, RequestArgs args, RequestCallbacks callbacks, RequestExecutor executor) {
		currentRequest = (ResultRequest) request;
		listener = executor;
		request.execute(args, callbacks, this);
	}

	public final boolean isRunning() {
		return currentRequest != null;
	}

	public final void cancel(RequestCallbacks callbacks) {
		if (currentRequest != null) {
			currentRequest.cancel(callbacks);
			currentRequest = null;
		}
	}

	@Override
	public void onRequestDone(BackendRequest request) {
		if (request != currentRequest) {
			return;
		}
		currentRequest = null;
		if (request.isSuccessful()) {
			RequestResult result = ((ResultRequest) request).getResult();
			listener.onTicketReady(result.getToken(), result.getTtl());
		} else {
			IOException failure = request.getFailure();
			listener.onTicketFailed(failure, request.getResponseCode());
		}
	}
}
