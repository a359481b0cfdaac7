package com.telteno.mobile.backend.api;

import java.io.IOException;

/**
 * Hears the end of a login: a session got its ticket, or a OneID login renewed its token.
 */
public interface SessionListener {
	void onLoginReady();

	/**
	 * @param errorCode the HTTP status of the failed answer, or 0 when there was none
	 */
	void onLoginFailed(IOException failure, int errorCode);
}
