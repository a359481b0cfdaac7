/*
 * Lists four result modes, from retrying login to an authentication failure.
 */
package com.telteno.mobile.sync;

enum AuthResultMode {
	MODE_TRY_RELOGIN,
	MODE_OK,
	MODE_OK_RESTART_MAINACTIVITY,
	MODE_AUTHENTICATION_FAILURE
}
