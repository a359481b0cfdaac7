package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.BackendSession;
import com.telteno.mobile.sync.util.Logger;

/**
 * The session of the content services: the content, data, ticket and notification hosts (each
 * ending with "/") and the client's pre-shared key.
 */
public final class BackendConfig extends BackendSession {

	public BackendConfig(String contentUrl, String dataUrl, String notificationUrl, String ticketUrl, String dacKey) {
		super(new TicketContext(contentUrl, dacKey));
		requestArgs.setValue(ServiceType.CONTENT.getValue(), contentUrl);
		requestArgs.setValue(ServiceType.DATA.getValue(), dataUrl);
		requestArgs.setValue(ServiceType.TICKET.getValue(), ticketUrl);
		requestArgs.setValue(ServiceType.NOTIFICATION.getValue(), notificationUrl);
	}

	public final TicketContext getClientParams() {
		return (TicketContext) requestArgs;
	}

	/**
	 * Stops the session for good: the login is cancelled, the ticket dropped and every exchange
	 * stopped.
	 */
	public final void shutdown() {
		Logger.debug("BackendConfig", "shutdown");
		if (isLoginInProgress()) {
			cancelLogin();
		}
		invalidate();
		dispatcher.reset();
	}

	/**
	 * Three refresh intervals without requests close the session.
	 */
	@Override
	protected int getMaxIdleIntervals() {
		return 3;
	}
}
