package com.telteno.mobile.backend.request;

/**
 * A ticket handed out by the ticket service: the ticket string and its lifetime in seconds.
 */
public class RequestResult {
	private final int ttl;
	private final String token;

	public RequestResult(int ttl, String token) {
		this.ttl = ttl;
		this.token = token;
	}

	public final int getTtl() {
		return ttl;
	}

	public final String getToken() {
		return token;
	}
}
