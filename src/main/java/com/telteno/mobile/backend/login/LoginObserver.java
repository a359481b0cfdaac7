/*
 * Receives the result of a login: success, or the failing exception with an HTTP code, or 0 when
 * onSessionLost reports it.
 */
package com.telteno.mobile.backend.login;

import java.io.IOException;

public interface LoginObserver {
	void onLoginSucceeded();

	void onLoginFailed(IOException ioexception, int errorCode);
}
