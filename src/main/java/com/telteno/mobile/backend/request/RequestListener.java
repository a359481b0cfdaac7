package com.telteno.mobile.backend.request;

/**
 * Receives a request once it has completed, failed or been failed by its session.
 */
public interface RequestListener {
	void onRequestDone(BackendRequest request);
}
