/*
 * Parses a notification service reply. An error object, if present, takes precedence and the
 * notifications are not read. Otherwise each entry of the notifications array becomes a
 * ContentState, in array order. A missing array leaves the list empty, while an entry lacking
 * content_type or state_id makes getString throw a JSONException out of the constructor.
 */
package com.telteno.mobile.backend.notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsResponse {
	private static final String TAG = NotificationsResponse.class
			.getSimpleName();
	private final List notifications = new ArrayList();
	private final NotificationError error;

	public NotificationsResponse(JSONObject json) throws JSONException {
		JSONObject errorJson = json.optJSONObject("error");
		if (errorJson != null) {
			// optInt and optString fall back to 0 and an empty string when a field is missing, so
			// a bare error object still yields an error.
			int errorCode = errorJson.optInt("error_code");
			String errorMessage = errorJson.optString("error_message");
			error = new NotificationError(errorCode, errorMessage);
		} else {
			error = null;
			JSONArray array = json.optJSONArray("notifications");
			if (array != null) {
				int count = array.length();
				for (int i = 0; i < count; i++) {
					JSONObject stateJson = array.getJSONObject(i);
					String contentType = stateJson.getString("content_type");
					String lastSyncable = stateJson.getString("state_id");
					notifications.add(new ContentState(contentType,
							lastSyncable));
				}

			}
		}
	}

	public final NotificationError getError() {
		return error;
	}

	public final List getNotifications() {
		// Returns the live list, which is empty whenever an error was parsed.
		return notifications;
	}
}
