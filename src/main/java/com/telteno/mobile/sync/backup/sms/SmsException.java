package com.telteno.mobile.sync.backup.sms;

/**
 * Messages could not be read, fetched or restored; the message says why.
 */
public final class SmsException extends Exception {

	public SmsException(final String message) {
		super(message);
	}
}
