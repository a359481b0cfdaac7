package com.telteno.mobile.backend.media.request;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One job of a batch: an HTTP request relative to the content service
 * (<code>{"method","url","headers","body","label"}</code>), the key and item it concerns, and its
 * result once the batch has been answered.
 */
public final class ApiRequest {
	private final JSONObject job;
	private String key;
	private Object item;
	private BatchResult result;

	/**
	 * @param body the job's request body, or null
	 * @param method "GET", "POST", "PUT" or "DELETE"
	 * @param label what the job does, e.g. "md" or "create folder"
	 * @param url the job's path and query, e.g. "/v2/content/me/files/a?fields=key"
	 */
	public ApiRequest(String body, Map headers, String method, String label, String url) throws JSONException {
		job = new JSONObject();
		job.put("method", method);
		job.put("url", url);
		JSONObject headerJson = new JSONObject();
		if (headers != null) {
			for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
				Map.Entry header = (Map.Entry) i.next();
				headerJson.put((String) header.getKey(), header.getValue());
			}
		}
		job.put("headers", headerJson);
		if (body != null) {
			job.put("body", body);
		}
		job.put("label", label);
	}

	public final void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the key of the object the job concerns
	 */
	public final String getId() {
		return key;
	}

	/**
	 * Attaches the local object the job was made for, e.g. the message or contact sent.
	 */
	public final void setItem(Object item) {
		this.item = item;
	}

	public final Object getItem() {
		return item;
	}

	/**
	 * @return the job's result, or null before the batch is answered
	 */
	public final BatchResult getResult() {
		return result;
	}

	final void setResult(BatchResult result) {
		this.result = result;
	}

	final JSONObject toJson() {
		return job;
	}
}
