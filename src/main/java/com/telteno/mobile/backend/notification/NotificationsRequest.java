/*
 * Builds a POST to the notification service for one user, whose URI-encoded id goes into the
 * request path. The JSON body is built once in the constructor from the device id, keep-alive
 * value and content states, and the same string is returned on every send. parseResponse turns the
 * reply into a NotificationsResponse, which getResponse returns; it is null before parsing.
 */
package com.telteno.mobile.backend.notification;

import android.net.Uri;

import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.sync.util.Logger;

import java.util.Collection;
import java.util.Iterator;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsRequest extends BaseRequest {
	private static final String TAG = NotificationsRequest.class
			.getSimpleName();
	private NotificationsResponse response;
	private final int retryLimit;
	private final String body;

	public NotificationsRequest(String userid, String deviceId,
			int keepAliveInterval, int maxRetries,
			Collection stateIds) {
		super(
				HttpMethod.POST,
				ServiceType.NOTIFICATION,
				"notification",
				Uri.encode((new StringBuilder("uid:")).append(userid).toString()),
				"notifications");
		retryLimit = maxRetries;
		// The body is built eagerly, so a null deviceId fails the assertion inside the
		// constructor.
		body = buildRequestBody(deviceId, keepAliveInterval, stateIds)
				.toString();
	}

	@Override
	protected final String getBody(RequestArgs args) {
		return body;
	}

	@Override
	public final int getRetryLimit() {
		return retryLimit;
	}

	@Override
	protected final int getRetryDelay() {
		Logger.warn(TAG, "retry not used here");
		// Always zero; only the retry count passed in as maxRetries varies.
		return 0;
	}

	private static JSONObject buildRequestBody(String deviceId, int keepAlive,
			Collection stateIds) {
		JSONObject rootObj;
		JSONArray notificationTypes;
		JSONArray lastSeenNotifications;
		try {
			Assert.assertNotNull(deviceId);

			rootObj = new JSONObject();
			rootObj.put("device_id", deviceId);
			rootObj.put("keep_alive_threshold", keepAlive);
			notificationTypes = new JSONArray();
			lastSeenNotifications = new JSONArray();

			// Each state adds its type to include_content_types and a content_type/state_id object
			// to last_seen_notifications, in collection order; two states sharing a type give two
			// entries in each array. An empty collection sends two empty arrays.
			for (Iterator iterator = stateIds.iterator(); iterator.hasNext();) {
				ContentState stateId = (ContentState) iterator.next();
				String stateType = stateId.getContentType();
				notificationTypes.put(stateType);
				JSONObject lastSeen = new JSONObject();
				lastSeen.put("content_type", stateType);
				String contentSyncable = stateId.getStateId();
				// A null state id is sent as an empty string, because JSONObject.put with a null
				// value removes the key.
				if (contentSyncable == null)
					contentSyncable = "";
				lastSeen.put("state_id", contentSyncable);
				lastSeenNotifications.put(lastSeen);
			}

			rootObj.put("include_content_types", notificationTypes);
			rootObj.put("last_seen_notifications", lastSeenNotifications);
			rootObj.put("default_throttling_threshold", 10);
			return rootObj;
		} catch (Throwable thrown) {
			// A JSONException from put, or the assertion failure, is rethrown unchanged and
			// unchecked, so the constructor needs no throws clause.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	protected final void parseResponse(JSONObject json) throws JSONException {
		response = new NotificationsResponse(json);
	}

	public final NotificationsResponse getResponse() {
		return response;
	}

	// Rethrows the given throwable unchanged, without declaring checked exceptions.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
