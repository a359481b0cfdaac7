package com.telteno.mobile.backend.request;

/**
 * Life cycle of a {@link BackendRequest}.
 */
public enum RequestState {
	NOT_STARTED,
	ONGOING,
	COMPLETED,
	CANCELLED,
	RETRYWAIT
}
