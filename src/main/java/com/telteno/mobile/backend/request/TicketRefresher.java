package com.telteno.mobile.backend.request;

import android.os.Handler;
import android.os.Looper;

import com.telteno.mobile.sync.util.Logger;

/**
 * Asks the session's ticket handler for a new ticket shortly before the current one expires.
 */
final class TicketRefresher implements Runnable {
	/**
	 * A new ticket is requested this long before expiry, or at half the lifetime if that is
	 * shorter.
	 */
	private static final long MARGIN_MILLIS = 60000L;

	private final BackendSession session;
	private final Handler handler = new Handler(Looper.getMainLooper());

	TicketRefresher(BackendSession session) {
		this.session = session;
	}

	/**
	 * @param expiration lifetime of the current ticket in seconds
	 */
	final void start(int expiration) {
		handler.removeCallbacks(this);
		long lifetime = expiration * 1000L;
		long delay = lifetime - Math.min(MARGIN_MILLIS, lifetime / 2);
		Logger.debug("BackendSession", "ticket refresh in " + delay + " ms");
		handler.postDelayed(this, delay);
	}

	final void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public final void run() {
		BaseTicketHandler provider = session.ticketProvider;
		if (provider == null) {
			Logger.warn("BackendSession", "no ticket provider, refresh skipped");
		} else if (!provider.isRunning()) {
			Logger.debug("BackendSession", "refreshing ticket");
			provider.start(session.requestArgs, session.dispatcher, session);
		}
	}
}
