/*
 * Wraps a login response: the TTL and token are read under key names the caller gives and passed
 * to RequestResult, and the user UUID is required under u_uuid.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.RequestResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthToken extends RequestResult {

	private final String userUuid;

	public AuthToken(final JSONObject json, final String ttlName, final String tokenName) throws JSONException {
		super(json.getInt(ttlName), json.getString(tokenName));
		userUuid = json.getString("u_uuid");
	}

	public final String getUserUuid() {
		return userUuid;
	}

}
