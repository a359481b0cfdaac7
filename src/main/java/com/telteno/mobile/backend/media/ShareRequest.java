package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a public share of the given items, <code>POST v2/content/me/shares</code>; the answer
 * carries the share code of the link and an optional warning.
 */
public final class ShareRequest extends BaseRequest {
	private final String body;
	private String shareCode;
	private String warning;

	/**
	 * @param paths keys of the items to share
	 * @param shareType how the link is passed on, e.g. "share.type.email"
	 */
	public ShareRequest(List paths, String shareType) {
		super(HttpMethod.POST, ServiceType.CONTENT, "content", "me", "shares");
		JSONObject json = new JSONObject();
		try {
			json.put("type", shareType);
			json.put("items", new JSONArray(paths));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		body = json.toString();
	}

	@Override
	protected final String getBody(RequestArgs args) {
		return body;
	}

	@Override
	protected final void parseResponse(JSONObject json) throws JSONException {
		shareCode = json.getString("share_code");
		warning = json.optString("warning", null);
	}

	public final String getShareCode() {
		return shareCode;
	}

	public final String getWarning() {
		return warning;
	}
}
