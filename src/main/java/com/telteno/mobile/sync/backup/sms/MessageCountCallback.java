package com.telteno.mobile.sync.backup.sms;

/**
 * Receives the number of messages that SmsCountTask counted.
 */
public interface MessageCountCallback {
	public void onCountReady(int count);
}
