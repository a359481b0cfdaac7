package com.telteno.mobile.backend.media.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits a batch answer <code>{"results":[{"status":N,"body":"..."},...]}</code> into one
 * {@link BatchResult} per job, in job order, and hands each to {@link #parseBody}.
 */
public class BaseResponse {

	public BaseResponse(BaseRequest batch, JSONObject response) throws JSONException {
		JSONArray results = response.getJSONArray("results");
		int count = batch.getRequestCount();
		if (results.length() != count) {
			throw new JSONException("expected " + count + " results, got " + results.length());
		}
		for (int i = 0; i < count; i++) {
			JSONObject entry = results.getJSONObject(i);
			BatchResult result = new BatchResult(entry.getInt("status"),
					entry.isNull("body") ? null : entry.getString("body"));
			batch.getRequest(i).setResult(result);
			parseBody(result);
		}
	}

	/**
	 * Parses what a job's body holds into its result; plain results need nothing more.
	 */
	protected void parseBody(BatchResult result) throws JSONException {
	}
}
