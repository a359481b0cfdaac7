package com.telteno.mobile.backend.request;

import java.io.IOException;

/**
 * Receives the outcome of a ticket request; {@link BackendSession} implements it.
 */
public interface RequestExecutor {
	/**
	 * @param ticket the new ticket
	 * @param expiration its lifetime in seconds from now
	 */
	void onTicketReady(String ticket, int expiration);

	void onTicketFailed(IOException failure, int errorCode);
}
