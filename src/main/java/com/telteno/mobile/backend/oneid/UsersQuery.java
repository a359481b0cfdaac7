package com.telteno.mobile.backend.oneid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks OneID who a token belongs to, <code>GET &lt;host&gt;/api/users/me</code> with the token as
 * bearer.
 */
public final class UsersQuery extends OneIdRequest {
	private UsersResponse response;

	public UsersQuery(String token) {
		super("users/me", token);
	}

	@Override
	final void parseJson(JSONObject json) throws JSONException {
		response = new UsersResponse(json);
	}

	/**
	 * @return the user, or null when no answer was parsed
	 */
	public final UsersResponse getResponse() {
		return response;
	}
}
