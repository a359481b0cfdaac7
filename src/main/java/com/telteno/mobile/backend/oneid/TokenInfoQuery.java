package com.telteno.mobile.backend.oneid;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renews a OneID token, <code>GET &lt;host&gt;/api/tokeninfo</code> with the token as bearer; the
 * answer is the token to use from now on and its lifetime,
 * <code>{"token":"...","expires_in":seconds}</code>.
 */
public final class TokenInfoQuery extends OneIdRequest {
	private String token;
	private Date expirationDate;

	TokenInfoQuery(String token) {
		super("tokeninfo", token);
	}

	@Override
	final void parseJson(JSONObject json) throws JSONException {
		token = json.getString("token");
		expirationDate = new Date(System.currentTimeMillis() + json.getLong("expires_in") * 1000L);
	}

	public final String getToken() {
		return token;
	}

	public final Date getExpirationDate() {
		return expirationDate;
	}
}
