package com.telteno.mobile.sync.backup.sms;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the messages downloaded for a restore until they are written to the device. While it
 * holds any, the backup is not resumed.
 */
public final class BackupTracker {

	private List<SmsEntry> messages = new ArrayList<SmsEntry>();

	/**
	 * @param restored the messages to write to the device, duplicates already removed
	 */
	public final void trackRestored(final List<SmsEntry> restored) {
		messages = restored;
	}

	/**
	 * @return the messages to write, never null
	 */
	public final List<SmsEntry> getMessages() {
		return messages;
	}

	public final void clear() {
		messages = new ArrayList<SmsEntry>();
	}
}
