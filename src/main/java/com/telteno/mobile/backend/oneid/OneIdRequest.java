/*
 * Base of the OneID GET queries: each subclass names a resource, may pass a token, and implements
 * parseJson. The URL is the host plus "/api/" plus the resource. A bearer header is added only for
 * a non-null token. The buffered answer is decoded as UTF-8 JSON and handed to parseJson.
 */
package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.HttpUrlRequest;
import com.telteno.mobile.backend.request.RequestArgs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET on the OneID host (<code>&lt;host&gt;/api/&lt;resource&gt;</code>), with the OneID token
 * as bearer when there is one, answered with JSON.
 */
abstract class OneIdRequest extends HttpUrlRequest {
	private final String resource;
	private final String token;

	OneIdRequest(String resource, String token) {
		super(HttpMethod.GET);
		this.resource = resource;
		this.token = token;
	}

	@Override
	protected final String getUrlPath(RequestArgs args) {
		return args.getPathValue() + "/api/" + resource;
	}

	@Override
	protected List buildQueryParams(RequestArgs args) {
		// Returns a new mutable list on each call, so subclasses such as IdpQuery can append their
		// parameters to it.
		return new ArrayList();
	}

	@Override
	protected final void configureHeaders(RequestArgs args, HttpURLConnection connection) {
		super.configureHeaders(args, connection);
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
	}

	@Override
	protected final void parseResponse(HttpURLConnection connection) throws IOException {
		try {
			parseJson(new JSONObject(outputBuffer.toString("UTF-8")));
		} catch (JSONException e) {
			// Malformed JSON, or JSON that a subclass finds missing a required key, becomes an
			// ApiException.
			throw new ApiException(e.getMessage());
		}
	}

	abstract void parseJson(JSONObject json) throws JSONException;
}
