/*
 * Connects journal progress reporting to MainActivity, which receives each JSON object unchanged
 * and does all the handling.
 */
package com.telteno.mobile.sync;

import org.json.JSONObject;

import com.telteno.mobile.sync.journal.JournalProgressPreference;

final class JsonResponseCallback extends JournalProgressPreference {
	final MainActivity activity;

	JsonResponseCallback(final MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Forwards each progress object to the activity's handleJournalProgress.
	 */
	@Override
	public final void handleProgress(final JSONObject object) {
		this.activity.handleJournalProgress(object);
	}
}
