package com.telteno.mobile.backend.request;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Outcome of one HTTP exchange, delivered by {@link RequestCallbacks} on the main thread.
 */
public interface ResponseCallback {
	/**
	 * The server answered. The body has been copied into the response sink; for a status outside
	 * 2xx the message is the error body text (the reason phrase when there is none).
	 */
	void onHttpResponse(HttpURLConnection connection, int statusCode, String message);

	/**
	 * The exchange failed without an answer (no connection, timeout, broken stream...).
	 */
	void onError(IOException failure);
}
