package com.telteno.mobile.backend.request;

/**
 * Why a session is waiting for a ticket.
 */
public enum SessionState {
	LOGIN,
	REFRESH,
	ONEID_RELOGIN
}
