package com.telteno.mobile.sync.backup.sms;

/**
 * The SMS provider folders that are backed up and restored.
 */
public enum MailFolder {
	INBOX,
	SENT
}
