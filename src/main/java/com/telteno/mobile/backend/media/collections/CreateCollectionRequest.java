/*
 * Posts a new collection's name and turns the answer into a Result wrapping the parsed ListInfo.
 * getBody builds the body from the stored name on each call, and parseResponse fills the result
 * that getResult returns.
 */
package com.telteno.mobile.backend.media.collections;

import com.telteno.mobile.backend.media.BaseRequest;
import com.telteno.mobile.backend.media.ServiceType;
import com.telteno.mobile.backend.media.lists.ListInfo;
import com.telteno.mobile.backend.media.lists.ListParser;
import com.telteno.mobile.backend.request.ApiException;
import com.telteno.mobile.backend.request.HttpMethod;
import com.telteno.mobile.backend.request.RequestArgs;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a collection, <code>POST v2/content/me/lists</code> with <code>{"name":...}</code>; the
 * answer is the new list.
 */
public final class CreateCollectionRequest extends BaseRequest {
	private final String name;
	private Result result;

	public CreateCollectionRequest(String name) {
		super(HttpMethod.POST, ServiceType.CONTENT, "content", "me", "lists");
		this.name = name;
	}

	@Override
	protected final String getBody(RequestArgs args) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
		} catch (JSONException e) {
			// getBody declares no checked exception, so the JSONException that put declares is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	@Override
	protected final void parseResponse(JSONObject json) throws JSONException, ApiException {
		try {
			// A missing key or creation date makes ListParser throw JSONException, which passes
			// through unchanged. A bad date's ParseException becomes an ApiException with the same
			// message. In both cases result keeps its earlier value.
			result = new Result(ListParser.parseList(json));
		} catch (ParseException e) {
			throw new ApiException(e.getMessage());
		}
	}

	/**
	 * @return the result of a successful request
	 */
	public final Result getResult() {
		// Null until parseResponse has succeeded.
		return result;
	}

	/**
	 * The collection created.
	 */
	public static final class Result {
		private final ListInfo listInfo;

		Result(ListInfo listInfo) {
			this.listInfo = listInfo;
		}

		public final ListInfo getListInfo() {
			return listInfo;
		}
	}
}
