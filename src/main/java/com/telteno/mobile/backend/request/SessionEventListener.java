/*
 * Receives the request events a session reports, one call per event.
 */
package com.telteno.mobile.backend.request;

public interface SessionEventListener {
	void onSessionEvent(SessionEvent event);
}
