package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.request.RequestArgs;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks OneID for the identity providers of an app and operator,
 * <code>GET &lt;host&gt;/api/idps?app_id=&amp;operator_key=</code>.
 */
public final class IdpQuery extends OneIdRequest {
	private final String appId;
	private final String operatorId;
	private IdpListResponse response;

	public IdpQuery(String appId, String operatorId) {
		super("idps", null);
		this.appId = appId;
		this.operatorId = operatorId;
	}

	@Override
	protected final List buildQueryParams(RequestArgs args) {
		List params = super.buildQueryParams(args);
		params.add(new BasicNameValuePair("app_id", appId));
		params.add(new BasicNameValuePair("operator_key", operatorId));
		return params;
	}

	@Override
	final void parseJson(JSONObject json) throws JSONException {
		response = new IdpListResponse(json);
	}

	/**
	 * @return the providers, or null when no answer was parsed
	 */
	public final IdpListResponse getResponse() {
		return response;
	}
}
