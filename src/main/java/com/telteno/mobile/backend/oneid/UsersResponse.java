/*
 * Reads the user of a users/me answer; only user_id is required.
 */
package com.telteno.mobile.backend.oneid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OneID user a token belongs to.
 */
public final class UsersResponse {
	private final String userId;
	private final long creationTime;
	private final String email;
	private final String firstName;
	private final String lastName;

	UsersResponse(JSONObject json) throws JSONException {
		// A missing user_id throws JSONException, which fails the whole query.
		userId = json.getString("user_id");
		// An absent creation time reads as 0.
		creationTime = json.optLong("creation_time");
		// The null fallback lets getters tell an absent email or name from an empty one.
		email = json.optString("email", null);
		firstName = json.optString("first_name", null);
		lastName = json.optString("last_name", null);
	}

	public final String getUserId() {
		return userId;
	}

	public final long getCreationTime() {
		return creationTime;
	}

	public final String getEmail() {
		return email;
	}

	public final String getFirstName() {
		return firstName;
	}

	public final String getLastName() {
		return lastName;
	}
}
