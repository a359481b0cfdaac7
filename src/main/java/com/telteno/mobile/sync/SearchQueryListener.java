/*
 * Takes a query string and, unless it is null or empty, requests a sync through SyncSettings and
 * then passes the query to MainActivity.handleServiceAction.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.notification2.NotificationPreference;
import com.telteno.mobile.sync.util.SyncSettings;

final class SearchQueryListener extends NotificationPreference {
	final MainActivity activity;

	SearchQueryListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void setNotification(final String query) {
		if (query != null && !query.isEmpty()) {
			SyncSettings.requestSync("");
			this.activity.handleServiceAction(query);
		}
	}
}
