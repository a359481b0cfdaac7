/*
 * Single-method callback for a yes-or-no answer, such as the subscription check.
 */
package com.telteno.mobile.backend.login;

public interface ResultCallback {
	void onResult(boolean flag);
}
