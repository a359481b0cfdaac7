package com.telteno.mobile.backend.request;

/**
 * Request events a session reports to its {@link SessionEventListener}s.
 */
public enum SessionEvent {
	REQUESTS_SENT,
	REQUESTS_SUCCEEDED,
	REQUESTS_RETRIED,
	REQUESTS_FAILED
}
